/*
 * Tests arrival islands on a started TestServer: the helper sets an optional portal block and
 * spawns a plain entity beside it, then each test ticks the server and checks where blocks and
 * entities ended up.
 */
package com.velvinex.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.junit.jupiter.api.Test;

/** Arrival islands around portals for joining players and tagged entities. */
class ArrivalTest {

    /**
     * The entity at x - 0.5, z 0.5 stands in block x - 1, z 0, the column just west of the portal.
     * Flag 3 sets the block with updates sent to neighbours and clients.
     */
    private static Entity arrive(ServerLevel level, int x, int y, Block portal, boolean tagged) {
        if (portal != null) {
            level.setBlock(new BlockPos(x, y, 0), portal.defaultBlockState(), 3);
        }
        Entity e = new Entity(level);
        e.setPos(x - 0.5, y, 0.5);
        if (tagged) {
            e.addTag("arcadia_arrival_test");
        }
        level.addFreshEntity(e);
        return e;
    }

    private static Block at(ServerLevel level, int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z)).getBlock();
    }

    /**
     * The move happens on the fifth tick. After four ticks the portal is still at y 2; after one
     * more it is gone and rebuilt at 1, 64, 1, with the entity at -2, 65, 0 on the new island
     * beside the sign.
     */
    @Test
    void portalInTheVoidIsMovedUpOntoAnIslandWithASign() throws Exception {
        try (TestServer t = TestServer.start()) {
            ServerLevel nether = t.nether();
            Entity e = arrive(nether, 0, 2, Blocks.NETHER_PORTAL, true);
            t.tick(4);
            assertEquals(Blocks.NETHER_PORTAL, at(nether, 0, 2, 0));
            t.tick(1);
            assertEquals(Blocks.AIR, at(nether, 0, 2, 0));
            assertEquals(Blocks.NETHER_PORTAL, at(nether, 1, 64, 1));
            assertEquals(Blocks.GRASS_BLOCK, at(nether, 3, 64, 0));
            assertEquals(new BlockPos(-2, 65, 0), e.blockPosition());
            SignBlockEntity sign = (SignBlockEntity) nether.getBlockEntity(new BlockPos(-2, 65, -2));
            assertEquals("Welcome", sign.getText(true).getMessage(0).getString());
        }
    }

    /**
     * Only Pat at 100 and the tagged entity at 0 in the End get islands. The untagged entity at
     * 200, the tagged one at 300 with no portal, and the tagged one on the stone floor at 100 in
     * the End all stay where they are. The End island keeps its obsidian in place at y 50 instead
     * of moving it up.
     */
    @Test
    void onlyPlayersAndTaggedEntitiesNextToAPortalOffTheGroundGetAnIsland() throws Exception {
        try (TestServer t = TestServer.start()) {
            ServerLevel nether = t.nether();
            ServerLevel end = t.server.getLevel(Level.END);
            nether.setBlock(new BlockPos(100, 2, 0), Blocks.NETHER_PORTAL.defaultBlockState(), 3);
            t.server.join("Pat", nether, 99.5, 2, 0.5);
            arrive(nether, 200, 2, Blocks.NETHER_PORTAL, false);
            Entity lost = arrive(nether, 300, 2, null, true);
            arrive(end, 0, 50, Blocks.OBSIDIAN, true);
            for (int x = 94; x <= 106; x++) {
                for (int z = -6; z <= 6; z++) {
                    end.setBlock(new BlockPos(x, 49, z), Blocks.STONE.defaultBlockState(), 3);
                }
            }
            Entity grounded = arrive(end, 100, 50, Blocks.OBSIDIAN, true);
            t.tick(5);
            assertEquals(Blocks.NETHER_PORTAL, at(nether, 100, 64, 0));
            assertEquals(Blocks.NETHER_PORTAL, at(nether, 200, 2, 0));
            assertEquals(Blocks.AIR, at(nether, 200, 64, 0));
            assertEquals(new BlockPos(299, 2, 0), lost.blockPosition());
            assertEquals(Blocks.GRASS_BLOCK, at(end, 2, 49, 0));
            assertEquals(Blocks.OBSIDIAN, at(end, 0, 50, 0));
            assertEquals(Blocks.AIR, at(end, 100, 48, 0));
            assertEquals(new BlockPos(99, 50, 0), grounded.blockPosition());
        }
    }
}
