/*
 * Tests SpacedGridPlacement against one server started for the whole class. Each grid cell of cell
 * chunks yields one candidate chunk through candidate(seed, cellX, cellZ), and neighbouring
 * candidates keep at least min chunks apart. Frequency, slot rules and avoid rules can each drop a
 * candidate. isStructureChunk and survives answer that question, reading other sets' starts from
 * the shared overworld generator state.
 */
package com.velvinex.skyblock.placement;

import static org.junit.jupiter.api.Assertions.*;

import com.velvinex.skyblock.placement.SpacedGridPlacement.AvoidRule;
import com.velvinex.skyblock.placement.SpacedGridPlacement.SlotRule;
import com.velvinex.skyblock.TestServer;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Spaced-grid placement: cells, frequency, avoid_slots and avoid rules. */
class SpacedGridPlacementTest {

    private static TestServer test;
    private static MinecraftServer server;
    /**
     * The overworld's structure state; the avoid rules read other sets' placements from it.
     */
    private static ChunkGeneratorStructureState state;
    private static final long SEED = TestServer.SEED;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start();
        server = test.server;
        state = server.overworld().getChunkSource().getGeneratorState();
    }

    @AfterAll
    static void stop() throws Exception {
        test.close();
    }

    /**
     * Every grid built here has cells of 10 chunks, which the floorDiv check below relies on.
     */
    private static SpacedGridPlacement grid(int min, float freq, List<SlotRule> slots, AvoidRule... avoid) {
        return new SpacedGridPlacement(Vec3i.ZERO, 77, 10, min, freq, List.of(avoid), slots);
    }

    /**
     * A grid with one avoid rule of distance d; a null y leaves the rule's optional value empty.
     */
    private static SpacedGridPlacement avoiding(Holder<StructureSet> set, int d, Integer y, int radius) {
        return grid(3, 1f, List.of(), new AvoidRule(set, d, Optional.ofNullable(y), 0, radius));
    }

    private static Holder<StructureSet> set(String id) {
        return server.registryAccess().<StructureSet>registryOrThrow(Registries.STRUCTURE_SET).getHolder(ResourceLocation.parse(id)).orElseThrow();
    }

    @Test
    void dataPackGridDecidesVillageStarts() {
        var set = set("test:grid").value();
        var grid = (SpacedGridPlacement) set.placement();
        // The data-pack grid has cells of 12 chunks, a minimum distance of 4 and two avoid rules.
        assertEquals(List.of(12, 4, 2), List.of(grid.cell(), grid.minDistance(), grid.avoid().size()));
        var c = grid.candidate(SEED, 0, 1);
        var chunks = server.overworld().getChunkSource();
        // The candidate of cell (0,1) holds exactly the set's first structure, and the chunk east
        // of it holds nothing.
        assertEquals(Set.of(set.structures().getFirst().structure().value()), chunks.getChunkWithStarts(c.x, c.z).getAllStarts().keySet());
        assertTrue(chunks.getChunkWithStarts(c.x + 1, c.z).getAllStarts().isEmpty());
    }

    @Test
    void oneCandidatePerCellKeepsMinDistance() {
        // The codec rejects min_distance equal to cell, 8 and 8 here, with the quoted message.
        assertEquals("min_distance must be smaller than cell", SpacedGridPlacement.CODEC.codec().parse(JsonOps.INSTANCE,
                JsonParser.parseString("{salt:1,cell:8,min_distance:8}")).error().orElseThrow().message());
        for (int min : new int[] {3, 0}) {
            var g = grid(min, 1f, List.of());
            for (int i = 0; i < 81; i++) {
                int cx = i / 9 - 4, cz = i % 9 - 4;
                var c = g.candidate(SEED, cx, cz);
                // floorDiv recovers the cell even for negative coordinates: a candidate at chunk
                // -3 gives cell -1, where plain division would give 0.
                assertEquals(new ChunkPos(cx, cz), new ChunkPos(Math.floorDiv(c.x, 10), Math.floorDiv(c.z, 10)));
                // Asking from another chunk of the same cell, here its last column cx*10+9,
                // returns that same candidate.
                assertEquals(c, g.getPotentialStructureChunk(SEED, cx * 10 + 9, cz * 10));
                // The next candidate along each axis is at least min chunks further on, with min 3
                // and also with min 0.
                assertTrue(g.candidate(SEED, cx + 1, cz).x - c.x >= min && g.candidate(SEED, cx, cz + 1).z - c.z >= min);
            }
        }
    }

    @Test
    void frequencyAndSlotsDropCandidates() {
        var half = grid(3, 0.5f, List.of());
        int kept = 0;
        for (int cx = 0; cx < 100; cx++) {
            var c = half.candidate(SEED, cx, 0);
            boolean s = half.isStructureChunk(state, c.x, c.z);
            // With no slot or avoid rules, survives gives the same answer without any generator
            // state as isStructureChunk does.
            assertEquals(s, half.survives(SEED, c.x, c.z, null, 0));
            kept += s ? 1 : 0;
        }
        // At frequency 0.5, between 20 and 80 of the 100 cells must keep their candidate.
        assertTrue(kept > 20 && kept < 80);
        SlotRule disc = new SlotRule(0, 10, 5, 5), spaced = new SlotRule(1000, 100, 300, 0);
        // The edges are pinned: (14,5) is 9 blocks from (5,5) and is blocked, while (15,5) at 10
        // is not. An all-zero rule blocks nothing, not even its own point.
        assertTrue(disc.blocks(14, 5) && !disc.blocks(15, 5) && !new SlotRule(0, 0, 0, 0).blocks(0, 0));
        // Points that lie 64 and 78 blocks from copies of (300,0) repeated every 1000 are blocked,
        // while (2200,0), 100 from (2300,0), is not.
        assertTrue(spaced.blocks(2250, -2040) && spaced.blocks(-1650, 60) && !spaced.blocks(2200, 0));
        var c = half.candidate(SEED, 0, 0);
        // A radius-9 slot on the candidate's middle block drops that candidate. survives on the
        // chunk next to it, 16 blocks off, still passes, so survives does not ask whether the
        // chunk is a candidate.
        var slotted = grid(3, 1f, List.of(new SlotRule(0, 9, c.getMiddleBlockX(), c.getMiddleBlockZ())));
        assertTrue(!slotted.isStructureChunk(state, c.x, c.z) && slotted.survives(SEED, c.x + 1, c.z, state, 0));
    }

    @Test
    void avoidAnotherSpacedGrid() {
        // The grid to avoid has cells of 8, a minimum distance of 2 and half frequency, so only
        // some cells place a start.
        var other = new SpacedGridPlacement(Vec3i.ZERO, 5, 8, 2, 0.5f, List.of(), List.of());
        var set = Holder.direct(new StructureSet(List.of(), other));
        var near = avoiding(set, 5, null, 0);
        var zero = avoiding(set, 0, null, 0);
        int dropped = 0;
        for (int i = 0; i < 121; i++) {
            var c = near.candidate(SEED, i / 11, i % 11);
            boolean conflict = false;
            // The brute-force reference: a conflict is any start of the other grid within 4 chunks
            // along both axes, a 9 by 9 square. For a distance of 5, that is every offset under 5.
            for (int k = 0; k < 81; k++) conflict |= other.isStructureChunk(state, c.x + k / 9 - 4, c.z + k % 9 - 4);
            assertEquals(!conflict, near.isStructureChunk(state, c.x, c.z));
            // A distance of 0 never drops a candidate.
            assertTrue(zero.isStructureChunk(state, c.x, c.z));
            dropped += conflict ? 1 : 0;
        }
        // Some but not all of the 121 candidates must meet a conflict, so both branches are
        // exercised.
        assertTrue(dropped > 0 && dropped < 121);
    }

    @Test
    void avoidRandomSpreadByBiomeRingsAndUnboundSets() {
        // igloo candidates: chunk -23,19 in taiga, -28,40 in desert 80 blocks from snowy plains
        var igloos = set("minecraft:igloos");
        // With d 4, -20,22 lies 3 chunks from the taiga candidate on each axis and is dropped,
        // while -19,19 lies 4 away in x and survives.
        var any = avoiding(igloos, 4, null, 0);
        // With the optional value 64, the rule still drops near the taiga candidate but keeps
        // -27,41 near the desert one. Adding a radius of 96 drops it again, which fits the 80
        // blocks named above.
        var snowy = avoiding(igloos, 4, 64, 0);
        assertTrue(!any.survives(SEED, -20, 22, state, 0) && any.survives(SEED, -19, 19, state, 0));
        assertFalse(snowy.survives(SEED, -20, 22, state, 0));
        assertTrue(!any.survives(SEED, -27, 41, state, 0) && snowy.survives(SEED, -27, 41, state, 0));
        assertFalse(avoiding(igloos, 4, 64, 96).survives(SEED, -27, 41, state, 0));
        var strongholds = set("minecraft:strongholds");
        // The first ring position of the stronghold set: a chunk 3,-3 away from it is dropped and
        // one 4 chunks away in x survives.
        var r = state.getRingPositionsFor((ConcentricRingsStructurePlacement) strongholds.value().placement()).getFirst();
        var rings = avoiding(strongholds, 4, null, 0);
        assertTrue(!rings.survives(SEED, r.x + 3, r.z - 3, state, 0) && rings.survives(SEED, r.x + 4, r.z, state, 0));
        // The data-pack grid's second avoid rule names a set that is not bound; such a rule drops
        // nothing, even at distance 256.
        var missing = ((SpacedGridPlacement) set("test:grid").value().placement()).avoid().get(1).set();
        assertTrue(!missing.isBound() && avoiding(missing, 256, null, 0).survives(SEED, 0, 0, state, 0));
    }
}
