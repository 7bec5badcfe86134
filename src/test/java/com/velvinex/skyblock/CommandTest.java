/*
 * Drives the admin command through TestServer.run, which returns the command's result and appends
 * chat lines to t.output, with failures prefixed. The tests check generation over ticks, refusals
 * and showcase placement. They also check that stopping a server clears Pregen's job, Showcase's
 * plans, the loaded data and the shell cache.
 */
package com.velvinex.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvinex.skyblock.command.Pregen;
import com.velvinex.skyblock.command.Showcase;
import com.velvinex.skyblock.shell.ShellCache;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

import org.junit.jupiter.api.Test;

/** The admin command (pregen, showcase, stats); cleanup when the server stops. */
class CommandTest {

    private static final String CMD = ArcadiaSkyblock.MOD_ID + " ";

    /**
     * Counts loaded chunks from -2 to 2 on both axes, the 25 chunks that pregen 2 covers from
     * chunk 0, 0. getChunkNow does not load chunks, so counting generates nothing more.
     */
    private static long generated(ServerLevel level) {
        long n = 0;
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                n += level.getChunkSource().getChunkNow(x, z) == null ? 0 : 1;
            }
        }
        return n;
    }

    /**
     * Splitting the success line on runs of characters other than digits and minus leaves an empty
     * first token, then x, y, z, the chunk's x and z, and the chunk count. That makes seven
     * tokens, with the chunk at indices 4 and 5.
     */
    private static ChunkPos showcase(TestServer t) {
        assertEquals(1, t.run(CMD + "showcase minecraft:village_plains"));
        String[] n = t.output.getLast().split("[^-\\d]+");
        assertTrue(t.output.getLast().startsWith("Showcasing ") && n.length == 7, t.output.getLast());
        return new ChunkPos(Integer.parseInt(n[4]), Integer.parseInt(n[5]));
    }

    /**
     * Stops at the done line or after 200 ticks, whichever comes first.
     */
    private static void tickUntilDone(TestServer t) {
        for (int i = 0; i < 200 && !t.output.getLast().startsWith("Pregen done"); i++) {
            t.tick(1);
        }
    }

    /**
     * At four chunks a tick, 25 chunks take seven ticks. Four are done after the first tick, and
     * the seventh tick finishes the last one and posts the done line.
     */
    @Test
    void pregenGeneratesTheSquareOverTicks() throws Exception {
        try (TestServer t = TestServer.start()) {
            assertEquals(25, t.run(CMD + "pregen 2"));
            t.tick(1);
            assertEquals(4, generated(t.overworld()));
            t.tick(6);
            assertEquals(25, generated(t.overworld()));
            assertTrue(t.output.getLast().startsWith("Pregen done: 25 chunks"));
        }
    }

    /**
     * There are five refusals: cancel with no job, radius 65 above the limit, an unknown
     * structure, a second pregen while the nine-chunk one runs, and a showcase while it runs.
     * Stats then ends the output with its three lines.
     */
    @Test
    void commandRefusesBadRequestsAndPrintsStats() throws Exception {
        try (TestServer t = TestServer.start()) {
            assertEquals(0, t.run(CMD + "pregen cancel"));
            assertEquals(0, t.run(CMD + "pregen 65"));
            assertEquals(0, t.run(CMD + "showcase minecraft:nope"));
            assertEquals(9, t.run(CMD + "pregen 1"));
            assertEquals(0, t.run(CMD + "pregen 1"));
            assertEquals(0, t.run(CMD + "showcase minecraft:village_plains"));
            assertEquals(1, t.run(CMD + "pregen cancel"));
            assertEquals(5, t.output.stream().filter(l -> l.startsWith("[failure] ")).count());
            assertEquals(1, t.run(CMD + "stats"));
            int n = t.output.size();
            assertTrue(t.output.get(n - 3).startsWith("Shell placer: ") && t.output.get(n - 2).startsWith("Shell cache: "));
            assertEquals("Loaded 3 island profiles and settings for 3 dimensions", t.output.getLast());
        }
    }

    /**
     * The chunk read from the success line holds a plains village start once the pregen ends. Its
     * plan has already been taken, so take finds nothing left.
     */
    @Test
    void showcaseBuildsTheStructureAtTheChunkItNames() throws Exception {
        try (TestServer t = TestServer.start()) {
            ChunkPos c = showcase(t);
            tickUntilDone(t);
            ServerLevel ow = t.overworld();
            var village = ow.registryAccess().registryOrThrow(Registries.STRUCTURE)
                    .get(ResourceLocation.withDefaultNamespace("village_plains"));
            assertNotNull(ow.getChunkSource().getChunkNow(c.x, c.z).getStartForStructure(village));
            assertNull(Showcase.take(ow.getChunkSource().getGeneratorState(), c));
        }
    }

    /**
     * The second showcase is still running, with its plan pending, when the server closes. The
     * tagged entity beside a Nether portal is set up in the closing server; a new server ticked
     * six times leaves it at y 2, so nothing queued before the stop moves it.
     */
    @Test
    void stopDropsJobsPlansQueueAndCaches() throws Exception {
        Entity e;
        ChunkGeneratorStructureState state;
        ChunkPos c;
        try (TestServer t = TestServer.start()) {
            showcase(t);
            tickUntilDone(t);
            assertTrue(ShellCache.size() > 0);
            c = showcase(t);
            state = t.overworld().getChunkSource().getGeneratorState();
            ServerLevel nether = t.nether();
            nether.setBlock(new BlockPos(0, 2, 0), Blocks.NETHER_PORTAL.defaultBlockState(), 3);
            e = new Entity(nether);
            e.setPos(-0.5, 2, 0.5);
            e.addTag("arcadia_arrival_test");
            nether.addFreshEntity(e);
        }
        assertFalse(Pregen.cancel());
        assertNull(Showcase.take(state, c));
        assertNull(SkyblockData.registries());
        assertEquals(0, ShellCache.size());
        try (TestServer t = TestServer.start()) {
            t.tick(6);
            assertEquals(2, e.blockPosition().getY());
        }
    }
}
