package com.velvinex.skyblock.shell;

import com.velvinex.skyblock.world.DimensionSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Deposits configured by a dimension's settings: a block at the bottom of a solid
 * column, optionally with a fluid pocket above it and a ring around it, written into
 * the shape's special blocks.
 */
final class Deposits {

    /**
     * Each deposit gets a fixed number of tries. If fewer spaced columns fit, fewer than the
     * rolled count are placed.
     */
    private static final int SAMPLES = 256;
    /**
     * A column closer than this on both axes to any deposit already placed in the shape is
     * rejected, whichever deposit placed it.
     */
    private static final int SPACING = 6;
    /** Solid cover kept above a deposit's pocket. */
    private static final int ROOF = 3;
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private Deposits() {}

    /** Places every deposit the shape can hold; the positions of the placed blocks are returned. */
    static List<BlockPos> carve(IslandShape s, List<DimensionSettings.Deposit> deposits, long seed) {
        List<BlockPos> placed = new ArrayList<>();
        for (int k = 0; k < deposits.size(); k++) {
            DimensionSettings.Deposit d = deposits.get(k);
            BlockState block = state(d.block().toString());
            if (block == null) continue;
            BlockState fluid = d.fluid().map(id -> state(id.toString())).orElse(null);
            BlockState ring = d.ring().map(id -> state(id.toString())).orElse(null);
            // Each deposit draws from its own stream, seeded by the shape seed and its index.
            // Reordering the list therefore changes where every later deposit lands.
            SplittableRandom rnd = new SplittableRandom(ShellNoise.mix(
                seed ^ (7301484L + (long) k * 0x9E3779B97F4A7C15L)));
            // A chance of 0 never places the deposit; a chance of 1 always does.
            if (rnd.nextDouble() >= d.chance()) continue;
            // The count lies in minCount..maxCount: 2 and 4 give 2 + nextInt(3). The max keeps the
            // bound positive when maxCount is below minCount, which gives exactly minCount.
            int rolled = d.minCount() + rnd.nextInt(Math.max(1, d.maxCount() - d.minCount() + 1));
            // Sample broadly, then prefer the lowest column bottoms.
            List<int[]> found = new ArrayList<>();
            for (int sample = 0; sample < SAMPLES; sample++) {
                int x = s.x0 + rnd.nextInt(s.w), z = s.z0 + rnd.nextInt(s.h);
                int height = 1 + (d.pocket() > 0 ? rnd.nextInt(d.pocket()) : 0);
                // Without a fluid no pocket is carved, so only the minimum depth is checked.
                int pocket = fits(s, x, z, d.minDepth(), fluid == null ? 0 : height);
                if (pocket >= 0) found.add(new int[]{x, z, pocket});
            }
            // List.sort is stable, so equal bottoms keep their sample order and the result stays
            // the same for a given seed.
            found.sort((a, b) -> Integer.compare(
                s.bottom[s.index(a[0], a[1])], s.bottom[s.index(b[0], b[1])]));
            int made = 0;
            for (int[] c : found) {
                if (made >= rolled) break;
                // This also rejects a column sampled twice, since its distance to itself is 0.
                if (!spaced(placed, c[0], c[1])) continue;
                put(s, c[0], c[1], c[2], block, fluid, ring, rnd);
                placed.add(new BlockPos(c[0], s.bottom[s.index(c[0], c[1])] + 1, c[1]));
                made++;
            }
        }
        return placed;
    }

    /**
     * The usable pocket height at a column, capped so ROOF cover remains above, or -1
     * when the column or one of its four neighbours is not solid, too shallow, inside a
     * structure box or already touched.
     */
    private static int fits(IslandShape s, int x, int z, int minDepth, int height) {
        int i = s.index(x, z);
        if (!solidColumn(s, i)) return -1;
        int y0 = s.bottom[i] + 1;
        int top = s.top[i];
        if (top - s.bottom[i] < minDepth) return -1;
        // Example: bottom 10 and top 30 give y0 11 and room 30 - 3 - 11 = 16, so a rolled height
        // of 5 stays 5. Negative room leaves no roof and fails; a height of 0 means the block
        // alone.
        int h = Math.min(height, top - ROOF - y0);
        if (h < 0 || !clearOfBoxes(s, x, z)) return -1;
        if (!untouched(s, x, z, y0, top)) return -1;
        for (int[] side : SIDES) {
            int nx = x + side[0], nz = z + side[1];
            int n = s.index(nx, nz);
            // Each neighbour must start no higher than the deposit block and reach one above the
            // pocket, so the fluid is walled on all four sides.
            if (!solidColumn(s, n) || s.bottom[n] > y0
                    || s.top[n] < y0 + h + 1
                    || !clearOfBoxes(s, nx, nz)
                    || !untouched(s, nx, nz, y0, y0 + h + 1)) return -1;
        }
        return h;
    }

    /** True when no cell of the column range is shaft air or already holds a special block. */
    private static boolean untouched(IslandShape s, int x, int z, int y0, int y1) {
        for (int y = y0; y <= y1; y++) {
            long key = BlockPos.asLong(x, y, z);
            if (s.shaftAir.contains(key) || s.special.containsKey(key)) return false;
        }
        return true;
    }

    private static boolean solidColumn(IslandShape s, int i) {
        return i >= 0 && s.top[i] != IslandShape.NONE
                && s.fluidTop[i] == IslandShape.NONE   // no fluid in the column
                && s.caveLo[i] > s.caveHi[i]; // no cave in the column
    }

    private static boolean clearOfBoxes(IslandShape s, int x, int z) {
        for (BoundingBox b : s.boxes)
            if (x >= b.minX() && x <= b.maxX() && z >= b.minZ() && z <= b.maxZ()) return false;
        return true;
    }

    private static boolean spaced(List<BlockPos> placed, int x, int z) {
        for (BlockPos p : placed)
            if (Math.max(Math.abs(p.getX() - x), Math.abs(p.getZ() - z)) < SPACING) return false;
        return true;
    }

    /**
     * Places the deposit block at the column bottom, the fluid above it up to the
     * pocket height, and, if given, the ring block on the four sides.
     */
    private static void put(IslandShape s, int x, int z, int height,
                            BlockState block, BlockState fluid, BlockState ring, SplittableRandom rnd) {
        int y0 = s.bottom[s.index(x, z)] + 1;
        s.special.put(BlockPos.asLong(x, y0, z), block);
        // With no fluid, fits was asked for height 0, so height is 0 here and nothing is written.
        for (int y = y0 + 1; y <= y0 + height; y++) s.special.put(BlockPos.asLong(x, y, z), fluid);
        if (ring == null) return;
        // The ring rises at most ROOF above the block: a height of 5 gives rows y0 to y0 + 3.
        int ringTop = y0 + Math.min(height, ROOF);
        for (int y = y0; y <= ringTop; y++)
            for (int[] side : SIDES)
                // The bottom ring is always placed; higher cells at random.
                if (y == y0 || rnd.nextInt(2) == 0)
                    s.special.put(BlockPos.asLong(x + side[0], y, z + side[1]), ring);
    }

    private static BlockState state(String id) {
        Block b = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(id)).orElse(null);
        // Air counts as unknown, so carve skips a deposit whose block is air.
        return b == null || b == Blocks.AIR ? null : b.defaultBlockState();
    }
}
