/*
 * Tests biome essences and placed sculk shriekers on a TestServer. use joins Alice at y 70 in a
 * block column, holding two essences of one biome, and posts a right-click; said and biome read
 * back the reply key and the biome there. The MODS data sets up the claims and teams that the
 * claim checks rely on.
 */
package com.velvinex.skyblock;

import static net.minecraft.world.level.block.SculkShriekerBlock.CAN_SUMMON;
import static net.minecraft.world.level.block.SculkShriekerBlock.SHRIEKING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Biome essences in the player's team's claim; placed sculk shriekers can summon. */
class BiomeEssenceTest {

    /**
     * Chunk 0, 0 spans block x 0 to 15 and is claimed by Alice's team red; chunk 1, 0 spans x 16
     * to 31 and belongs to Bob's team blue. So x 8 is Alice's own claim, x 24 is another team's
     * claim and x 88 is unclaimed.
     */
    private static final String MODS = """
            { "ftbchunks": { "claims": [ {"x": 0, "z": 0, "team": "red"}, {"x": 1, "z": 0, "team": "blue"} ] },
              "ftbteams": { "teams": { "red": ["Alice"], "blue": ["Bob"] } } }""";

    private static ServerPlayer use(TestServer t, ServerLevel level, int x, String biome, boolean creative) {
        return use(t, level, x, 8, biome, creative);
    }

    /**
     * The stack of 2 lets tests see whether an item was spent: 1 after a survival use that changed
     * the biome, 2 otherwise.
     */
    private static ServerPlayer use(TestServer t, ServerLevel level, int x, int z, String biome, boolean creative) {
        ServerPlayer p = t.server.join("Alice", level, x + 0.5, 70, z + 0.5);
        p.setCreative(creative);
        p.setMainHandItem(new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("arcadia", "biome_essence_" + biome)), 2));
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, p.getMainHandItem()));
        return p;
    }

    /**
     * Drops the first 22 characters of the last message's translation key, so only its final part,
     * such as changed, remains.
     */
    private static String said(ServerPlayer p) {
        return ((MutableComponent) p.messages().getLast()).getKey().substring(22);
    }

    private static String biome(ServerLevel level, int x) {
        return level.getBiome(new BlockPos(x, 70, 8)).unwrapKey().orElseThrow().location().getPath();
    }

    @Test
    void essenceSetsTheBiomeOfTheOwnClaim() throws Exception {
        try (TestServer t = TestServer.start(MODS)) {
            ServerPlayer p = use(t, t.overworld(), 8, "badlands", false);
            assertEquals("changed", said(p));
            assertEquals("badlands", biome(t.overworld(), 8));
            assertEquals(1, p.getMainHandItem().getCount());
        }
    }

    /**
     * At z 0 the biome changes and one essence is spent. For z 1 to 15 in the same chunk the reply
     * is already and both essences are kept, so the check reads the chunk that was just changed
     * rather than a neighbour.
     */
    @Test
    void essenceAtTheChunkEdgeChecksItsOwnChunk() throws Exception {
        try (TestServer t = TestServer.start(MODS)) {
            // The level's biome lookup is fuzzy and may read chunk -1, which keeps its biome.
            List<String> answers = new ArrayList<>();
            for (int z = 0; z < 16; z++) {
                ServerPlayer p = use(t, t.overworld(), 0, z, "badlands", false);
                answers.add(said(p) + " " + p.getMainHandItem().getCount());
            }
            assertEquals("changed 1", answers.getFirst());
            assertEquals(Collections.nCopies(15, "already 2"), answers.subList(1, 16));
        }
    }

    /**
     * The refusals cover no claim at x 88, another team's claim at x 24, and the Nether. Using the
     * biome the column already has replies already and keeps both items. In creative the change
     * goes through without spending an item, and an immediate second right-click adds no reply,
     * leaving one message.
     */
    @Test
    void essenceRefusesOutsideTheOwnClaimAndKeepsItsRules() throws Exception {
        try (TestServer t = TestServer.start(MODS)) {
            ServerLevel ow = t.overworld();
            String wild = biome(ow, 88);
            assertEquals("not_claimed", said(use(t, ow, 88, "badlands", false)));
            assertEquals(wild, biome(ow, 88));
            assertEquals("not_claimed", said(use(t, ow, 24, "badlands", false)));
            assertEquals("not_overworld", said(use(t, t.nether(), 8, "badlands", false)));
            ServerPlayer p = use(t, ow, 8, biome(ow, 8), false);
            assertEquals("already", said(p));
            assertEquals(2, p.getMainHandItem().getCount());
            p = use(t, ow, 8, "badlands", true);
            assertEquals("changed", said(p));
            assertEquals(2, p.getMainHandItem().getCount());
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, p.getMainHandItem()));
            assertEquals(1, p.messages().size());
        }
    }

    /**
     * The default shrieker at y 70 comes out able to summon after the place event. The one at y
     * 71, which is already able to summon and shrieking, is left as the very same state object.
     */
    @Test
    void placedShriekerCanSummon() throws Exception {
        try (TestServer t = TestServer.start()) {
            ServerLevel ow = t.overworld();
            BlockState ready = Blocks.SCULK_SHRIEKER.defaultBlockState().setValue(CAN_SUMMON, true).setValue(SHRIEKING, true);
            for (int y : new int[] {70, 71}) {
                BlockPos pos = new BlockPos(0, y, 0);
                ow.setBlock(pos, y == 70 ? Blocks.SCULK_SHRIEKER.defaultBlockState() : ready, 3);
                NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(ow, pos, ow.getBlockState(pos), new Entity(ow)));
            }
            assertTrue(ow.getBlockState(new BlockPos(0, 70, 0)).getValue(CAN_SUMMON));
            assertSame(ready, ow.getBlockState(new BlockPos(0, 71, 0)));
        }
    }
}
