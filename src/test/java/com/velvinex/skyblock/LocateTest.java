/*
 * Checks that the generator's findNearestMapStructure returns a plains village start exactly as
 * near as a brute-force scan finds one. For each of three origins the scan walks a 9 by 9 block of
 * grid cells around the origin chunk, for every placement of the village. It keeps the smallest
 * squared distance to a candidate chunk that really holds a village start, then compares that with
 * the locate result at radius 50. Finally, at an empty spot, radius 0 must find nothing while
 * radius 1 finds a start.
 */
package com.velvinex.skyblock;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

import org.junit.jupiter.api.Test;

/** Exact locate over spaced grids, nearest first. */
class LocateTest {

    @Test
    void locateFindsTheNearestStartWithinTheRadius() throws Exception {
        try (var t = TestServer.start()) {
            var level = t.overworld();
            var chunks = level.getChunkSource();
            var village = t.server.registryAccess().<Structure>registryOrThrow(Registries.STRUCTURE)
                    .getHolder(ResourceLocation.parse("village_plains")).orElseThrow();
            var set = HolderSet.<Structure>direct(village);
            for (var o : List.of(new BlockPos(0, 64, 0), new BlockPos(-300, 64, 500), new BlockPos(700, 64, -200))) {
                double best = Double.MAX_VALUE;
                for (var p : chunks.getGeneratorState().getPlacementsForStructure(village)) {
                    // Spacing is the cell size in chunks, so stepping by it visits one candidate
                    // per cell.
                    int s = ((RandomSpreadStructurePlacement) p).spacing();
                    // i/9-4 and i%9-4 each run from -4 to 4, so i=0 is the cell offset (-4,-4) and
                    // i=40 is the origin's own cell; the shift by 4 turns block coordinates into
                    // chunk coordinates.
                    for (int i = 0; i < 81; i++) {
                        var c = ((RandomSpreadStructurePlacement) p).getPotentialStructureChunk(TestServer.SEED,
                                (o.getX() >> 4) + (i / 9 - 4) * s, (o.getZ() >> 4) + (i % 9 - 4) * s);
                        // A candidate counts only if generation actually put a start in that
                        // chunk, since later checks can reject a candidate.
                        if (chunks.getChunkWithStarts(c.x, c.z).getAllStarts().containsKey(village.value())) {
                            best = Math.min(best, o.distSqr(p.getLocatePos(c)));
                        }
                    }
                }
                // Squared distances are compared rather than positions, so two equally near starts
                // cannot fail the check.
                assertEquals(best, o.distSqr(chunks.getGenerator().findNearestMapStructure(level, set, o, 50, false).getFirst()));
            }
            // the cells of chunk -5,5 hold no start
            var empty = new BlockPos(-80, 64, 80);
            // Radius 0 looks only at the origin's own cells, which hold no start here; radius 1
            // reaches the neighbouring cells.
            assertNull(chunks.getGenerator().findNearestMapStructure(level, set, empty, 0, false));
            assertNotNull(chunks.getGenerator().findNearestMapStructure(level, set, empty, 1, false));
        }
    }
}
