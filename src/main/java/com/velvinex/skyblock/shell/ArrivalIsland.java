/*
 * Builds a roughly circular floating island around a centre column by stacking a per-column depth
 * of palette blocks downward from a top height, then sometimes setting one decoration block above.
 * The constructor resolves the palette and decoration ids once, so build can be called repeatedly.
 * build walks a square around the centre, uses a noise source seeded from the level seed and
 * centre position to jitter the edge and each column's depth, and returns how many mass blocks it
 * set.
 */
package com.velvinex.skyblock.shell;

import com.velvinex.skyblock.world.DimensionSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds the arrival island: a noisy disc whose depth shrinks towards the
 * edge, filled from a depth-based palette, with occasional decorations on
 * top.
 */
public final class ArrivalIsland {
    private final DimensionSettings.Arrival settings;
    private final Palette.Resolved palette;
    private final List<BlockState> decorations = new ArrayList<>();

    public ArrivalIsland(DimensionSettings.Arrival settings) {
        this.settings = settings;
        this.palette = new Palette.Resolved(settings.palette());
        for (ResourceLocation id : settings.decorations()) {
            // Ids missing from the block registry map to air and are skipped, so decorations only
            // ever holds real blocks.
            Block b = BuiltInRegistries.BLOCK.getOptional(id).orElse(Blocks.AIR);
            if (b != Blocks.AIR) {
                decorations.add(b.defaultBlockState());
            }
        }
    }

    public int build(ServerLevel level, int cx, int top, int cz) {
        ShellNoise noise = new ShellNoise(level.getSeed() ^ BlockPos.asLong(cx, top, cz));
        int radius = settings.radius();
        int placed = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

        // The scan runs two columns past the radius so that a positive noise lift can push the
        // edge outward.
        for (int dx = -radius - 2; dx <= radius + 2; dx++) {
            for (int dz = -radius - 2; dz <= radius + 2; dz++) {
                int x = cx + dx;
                int z = cz + dz;
                double lift = noise.noise(x, z, 4.0) * 1.5;
                double r = radius + lift;
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r) {
                    continue;
                }
                // Depth shrinks towards the edge and is never below one. For example, with r = 8
                // and d = 3, floor(5 × 0.9) = 4; a noise term of 1 makes it 5.
                int depth = Math.max(1, (int) Math.floor((r - d) * 0.9)
                        + (int) (noise.unit(x, 7, z) * 2.0));
                boolean supported = false;
                // Fills from the deepest block upward to k = 0 at the top, so supported always
                // describes the block directly below the current one.
                for (int k = depth - 1; k >= 0; k--) {
                    int y = top - k;
                    m.set(x, y, z);
                    BlockState current = level.getBlockState(m);
                    if (!current.isAir()) {
                        // Existing blocks are left alone, but they still count as support when
                        // they are full cubes.
                        supported = current.isCollisionShapeFullBlock(level, m);
                        continue;
                    }
                    BlockState state;
                    // Shifting right by 33 leaves a non-negative int, so the modulo is always a
                    // valid index.
                    int pick = (int) (noise.hash(x, y, z) >>> 33);
                    // With topDepth 1 and fillerDepth 3, k = 0 is top, k = 1..3 is filler and k ≥
                    // 4 is body.
                    if (k < palette.topDepth) {
                        state = palette.top[pick % palette.top.length];
                    } else if (k < palette.topDepth + palette.fillerDepth) {
                        state = palette.filler[pick % palette.filler.length];
                    } else {
                        state = palette.body[pick % palette.body.length];
                    }
                    if (!supported) {
                        // A block with nothing solid beneath it is swapped for a form that does
                        // not fall.
                        state = palette.holdable(state);
                    }
                    level.setBlock(m, state, Block.UPDATE_CLIENTS);
                    supported = true;
                    placed++;
                }
                // Decorations are skipped within three blocks of the centre. They are placed only
                // into air and only where the block can survive.
                if (!decorations.isEmpty() && d > 3.0
                        && noise.unit(x, top + 1, z) < settings.decorationChance()) {
                    m.set(x, top + 1, z);
                    BlockState plant = decorations.get(
                            (int) (noise.hash(z, 3, x) >>> 33) % decorations.size());
                    if (level.getBlockState(m).isAir() && plant.canSurvive(level, m)) {
                        level.setBlock(m, plant, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        // The count excludes decorations and blocks that were already present.
        return placed;
    }
}
