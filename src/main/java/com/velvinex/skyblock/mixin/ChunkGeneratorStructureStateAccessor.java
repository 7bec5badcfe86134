package com.velvinex.skyblock.mixin;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the biome source kept by the structure state.
 */
@Mixin(ChunkGeneratorStructureState.class)
public interface ChunkGeneratorStructureStateAccessor {

	/**
	 * Mixin generates a getter for the field. The name must match the field in
	 * ChunkGeneratorStructureState.
	 */
	@Accessor("biomeSource")
	BiomeSource arcadia$biomeSource();
}
