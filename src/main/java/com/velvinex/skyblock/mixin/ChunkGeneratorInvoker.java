package com.velvinex.skyblock.mixin;

import com.mojang.datafixers.util.Pair;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Calls the chunk generator's private lookup of the structure a placement generates in one chunk.
 */
@Mixin(ChunkGenerator.class)
public interface ChunkGeneratorInvoker {

	/**
	 * Mixin replaces the body with a call to the static getStructureGeneratingAt; null when none of
	 * the structures starts in the chunk.
	 */
	@Invoker("getStructureGeneratingAt")
	static Pair<BlockPos, Holder<Structure>> arcadia$structureAt(Set<Holder<Structure>> structures, LevelReader level,
			StructureManager structureManager, boolean skipKnown, StructurePlacement placement, ChunkPos chunkPos) {
		throw new AssertionError("replaced by the mixin");
	}
}
