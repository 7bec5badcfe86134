package com.velvinex.skyblock.mixin;

import com.velvinex.skyblock.shell.ShellPlacer;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets worldgen reads within a region see island blocks before they are written.
 */
@Mixin(WorldGenRegion.class)
public abstract class WorldGenRegionMixin {

    // Air reads report the island block at that position, if there is one.
    @ModifyReturnValue(method = "getBlockState", at = @At("RETURN"))
    private BlockState arcadia$islandBlock(BlockState state, BlockPos pos) {
        // Only air is replaced, so real blocks always win over the island.
        if (state.isAir()) {
            BlockState island = ShellPlacer.islandBlockAt(pos.getX(), pos.getY(), pos.getZ());

            if (island != null) {
                return island;
            }
        }

        return state;
    }

    @ModifyReturnValue(method = "getHeight", at = @At("RETURN"))
    private int arcadia$islandGround(int height, Heightmap.Types type, int x, int z) {
        // The island ground can only raise the reported height, never lower it.
        int ground = ShellPlacer.groundAt(type, x, z);
        // Math.max: a lower island ground, or none, leaves the height as it was.
        return Math.max(ground, height);
    }
}
