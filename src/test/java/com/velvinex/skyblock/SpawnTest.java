/*
 * Tests three things: which spawn is stored when the server starts from other mods' config, how
 * team members get respawn points, and what facing a spawn-mod teleport takes. mods builds the
 * mods.json text, with a team section and a spawn section holding an optional stored spawn and one
 * lobby entry; TestServer writes it into the world folder before starting. assertStored reads the
 * overworld's SpawnData back and checks it against the expected spawn.
 */
package com.velvinex.skyblock;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvinex.spawn.commands.TeleportHelper;
import com.velvinex.spawn.world.SpawnData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** Spawn hand-over and island respawn; spawn-mod teleports take the stored facing. */
class SpawnTest {

    /**
     * The first placeholder fills the spawn team's spawns list. The second is inserted just before
     * "lobby", so a non-empty value must end with a comma, as the stored strings below do.
     */
    private static String mods(String spawns, String stored) {
        return """
                {"skyblockbuilder": {"spawn_team": "spawn", "teams": {"spawn": {"members": ["Sam"], "spawns": [%s]},
                  "red": {"members": ["Alice", "Bea"], "spawns": [{"pos": [100, 70, 0], "direction": "west"}]}}},
                 "arcadia_spawn": {%s "lobby": [{"x": 10.5, "y": 70, "z": 10.5, "yaw": 90, "pitch": -20}]}}"""
                .formatted(spawns, stored);
    }

    /**
     * x, y, z and yaw go into one array, so a failure shows all four at once; yaw is widened to
     * double for the comparison.
     */
    private static void assertStored(TestServer t, double x, double y, double z, float yaw) {
        SpawnData d = SpawnData.get(t.overworld());
        assertArrayEquals(new double[] {x, y, z, yaw}, new double[] {d.getX(), d.getY(), d.getZ(), d.getYaw()});
        assertEquals("minecraft:overworld", d.getDimensionId());
    }

    @Test
    void startStoresTheSouthFacingSpawnOfTheSpawnTeam() throws Exception {
        // The south-facing spawn wins although the west one is listed first: block 20,70,-5 is
        // stored at its centre, 20.5 and -4.5, with yaw 0.
        try (TestServer t = TestServer.start(mods("""
                {"pos": [-9, 64, 2], "direction": "west"}, {"pos": [20, 70, -5], "direction": "south"}""", ""))) {
            assertStored(t, 20.5, 70, -4.5, 0);
        }
    }

    @Test
    void startFallsBackToLowestSpawnThenSharedSpawnAndKeepsAStoredOne() throws Exception {
        // With no south spawn, the spawn at y 60 is chosen over the two at y 64. It is stored as
        // -9+0.5 and 2+0.5 with the yaw 270 of its east facing.
        try (TestServer t = TestServer.start(mods("""
                {"pos": [5, 64, 3], "direction": "west"}, {"pos": [-9, 64, 7], "direction": "north"},
                {"pos": [-9, 60, 2], "direction": "east"}""", ""))) {
            assertStored(t, -8.5, 60, 2.5, 270);
        }
        // An empty spawns list falls back to the centre of the level's shared spawn block and the
        // shared spawn angle.
        try (TestServer t = TestServer.start(mods("", ""))) {
            BlockPos s = t.overworld().getSharedSpawnPos();
            assertStored(t, s.getX() + 0.5, s.getY(), s.getZ() + 0.5, t.overworld().getSharedSpawnAngle());
        }
        String stored = "\"spawn\": {\"x\": 7.5, \"y\": 80, \"z\": 3.5, \"yaw\": 45},";
        // restart reopens the same world folder without rewriting mods.json. The stored spawn from
        // the spawn section must outlive the restart and win over the team spawn at 0,64,0.
        try (TestServer t = TestServer.start(mods("{\"pos\": [0, 64, 0]}", stored)).restart()) {
            assertStored(t, 7.5, 80, 3.5, 45);
        }
    }

    @Test
    void teamMembersWithoutRespawnPointRespawnOnTheirIsland() throws Exception {
        try (TestServer t = TestServer.start(mods("", ""))) {
            ServerLevel ow = t.overworld();
            ServerPlayer alice = t.server.join("Alice", ow, 0, 64, 0);
            ServerPlayer bea = t.server.join("Bea", ow, 0, 64, 0);
            // Bea already has her own respawn point, which the respawn handling must leave alone.
            bea.setRespawnPosition(Level.OVERWORLD, new BlockPos(1, 2, 3), 0, false, false);
            ServerPlayer sam = t.server.join("Sam", ow, 0, 64, 0);
            ServerPlayer nobody = t.server.join("Nobody", ow, 0, 64, 0);
            // The respawn event is posted by hand for each joined player; no player actually dies.
            for (ServerPlayer p : t.server.getPlayers()) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p, false));
            }
            // Alice is on the red team, so she gets the red spawn with the yaw 90 of its west
            // facing, forced. Sam is on the spawn team and Nobody is on no team, so neither gets a
            // point.
            assertEquals(new BlockPos(100, 70, 0), alice.getRespawnPosition());
            assertEquals(90f, alice.getRespawnAngle());
            assertTrue(alice.isRespawnForced());
            assertEquals(new BlockPos(1, 2, 3), bea.getRespawnPosition());
            assertNull(sam.getRespawnPosition());
            assertNull(nobody.getRespawnPosition());
        }
    }

    @Test
    void spawnModTeleportsTakeTheStoredFacing() throws Exception {
        String stored = "\"spawn\": {\"x\": 0.5, \"y\": 64, \"z\": 0.5, \"yaw\": 45, \"pitch\": 10},";
        try (TestServer t = TestServer.start(mods("", stored))) {
            ServerPlayer p = t.server.join("Pat", t.overworld(), 50, 70, 50);
            // setRot takes yaw then pitch; these values must survive the direct teleport below.
            p.setRot(30, 5);
            // A direct teleport keeps the player's current facing.
            TeleportHelper.teleportNow(p, new Vec3(3, 70, 3), t.overworld());
            assertArrayEquals(new float[] {30, 5}, new float[] {p.getYRot(), p.getXRot()});
            // /spawn returns 1 and moves the player to the stored spawn, taking its yaw 45 and
            // pitch 10.
            assertEquals(1, t.server.runCommand(t.server.sourceOf(p), "spawn"));
            assertArrayEquals(new double[] {0.5, 64, 0.5, 45, 10}, new double[] {p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot()});
            // "lobby 0" picks the first lobby entry and takes its yaw 90 and pitch -20.
            assertEquals(1, t.server.runCommand(t.server.sourceOf(p), "lobby 0"));
            assertArrayEquals(new float[] {90, -20}, new float[] {p.getYRot(), p.getXRot()});
        }
    }
}
