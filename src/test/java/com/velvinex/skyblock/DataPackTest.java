/*
 * Tests the test data pack and the codecs behind it. Profiles, dimension settings and styles load
 * at start and again on reload; codecs fill defaults, enforce ranges and accept short forms; style
 * lookup picks by pattern and priority; cleared slots stop structure starts. Helpers parse ids and
 * JSON, decode with a codec that throws on error, read pack files under data/test, and fetch biome
 * holders from the server's registry.
 */
package com.velvinex.skyblock;

import static org.junit.jupiter.api.Assertions.*;

import com.velvinex.skyblock.shell.CaveCover;
import com.velvinex.skyblock.shell.IslandProfile;
import com.velvinex.skyblock.shell.Palette.Weighted;
import com.velvinex.skyblock.world.DimensionSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.junit.jupiter.api.Test;

/** Data packs and cleared slots. */
class DataPackTest {

    private static ResourceLocation id(String id) {
        return ResourceLocation.parse(id);
    }

    private static JsonElement json(String s) {
        return JsonParser.parseString(s);
    }

    /**
     * getOrThrow throws on a decode error, so a bad literal fails the test at the parse.
     */
    private static <T> T parse(Codec<T> codec, String s) {
        return codec.parse(JsonOps.INSTANCE, json(s)).getOrThrow();
    }

    private static JsonElement file(String path) throws Exception {
        return json(Files.readString(TestServer.pack().resolve("data/test/" + path + ".json")));
    }

    private static Holder<Biome> biome(TestServer t, String id) {
        return t.server.registryAccess().<Biome>registryOrThrow(Registries.BIOME).getHolder(id(id)).orElseThrow();
    }

    @Test
    void packLoadsAtStartAndOnReload() throws Exception {
        try (var t = TestServer.start()) {
            var p = SkyblockData.profiles();
            assertEquals(List.of(List.of("#minecraft:village"), List.of("minecraft:igloo"), List.of()), p.stream().map(IslandProfile::structures).toList());
            assertEquals(List.of(6, List.of("*")), List.of(p.get(0).padding(), p.get(2).fallbackBiomes()));
            var ow = SkyblockData.dimension(Level.OVERWORLD);
            var nether = SkyblockData.dimension(Level.NETHER).arrival().orElseThrow();
            assertTrue(ow.structureIslands() && !ow.islandArt() && SkyblockData.dimension(Level.END).arrival().orElseThrow().radius() == 4);
            assertEquals(List.of(8, 64), List.of(nether.floorY(), nether.relocateY().orElseThrow()));
            assertNotNull(SkyblockData.style(p.get(2), biome(t, "plains")));

            // decode leaves out an entry that fails and reports its id with the error message.
            // byDimension reports a second setting for a dimension that is already taken, keyed by
            // its own id, with the id it clashes with as the value.
            var bad = new HashMap<ResourceLocation, Object>();
            assertTrue(SkyblockData.decode(IslandProfile.CODEC, Map.of(id("test:broken"), file("island_profiles/broken")), bad::put).isEmpty());
            assertEquals(Map.of(id("test:broken"), "Unknown element name: sideways"), bad);
            bad.clear();
            SkyblockData.byDimension(SkyblockData.decode(DimensionSettings.CODEC, Map.of(id("test:overworld"),
                    file("skyblock_dimensions/overworld"), id("test:overworld_again"), file("skyblock_dimensions/overworld_again")), bad::put), bad::put);
            assertEquals(Map.of(id("test:overworld_again"), id("test:overworld")), bad);

            // Loading empty maps clears both. The reload then brings back three profiles and three
            // dimension settings from the pack.
            SkyblockData.profileLoader().apply(Map.of(), null, null);
            SkyblockData.dimensionLoader().apply(Map.of(), null, null);
            t.server.reload();
            assertEquals(List.of(3, 3), List.of(SkyblockData.profiles().size(), SkyblockData.dimensions().size()));
        }
    }

    @Test
    void codecDefaultsRangesAndEitherForms() {
        // Only dimension and an arrival with portal_blocks are given, so every other value here is
        // a default. A radius of 30 falls outside the allowed range of 2 to 24.
        var d = parse(DimensionSettings.CODEC, "{dimension:a,arrival:{portal_blocks:[]}}");
        var a = d.arrival().orElseThrow();
        assertEquals(List.of(false, true, List.of(), true, -1, Integer.MIN_VALUE, false, 8, -2),
                List.of(d.structureIslands(), d.islandArt(), d.clearSlots(), a.enabled(), a.topOffset(), a.floorY(),
                        a.relocateY().isPresent(), a.radius(), a.signDx()));
        assertEquals("Value 30 outside of range [2:24]", DimensionSettings.CODEC.parse(JsonOps.INSTANCE,
                json("{dimension:a,arrival:{portal_blocks:[],radius:30}}")).error().orElseThrow().message());
        // Weighted takes a bare id with weight 1, an object with a weight, or a list mixing both
        // forms. Pick takes the same two single forms.
        var stone = new Weighted.Entry(id("stone"), 1);
        var dirt = new Weighted.Entry(id("dirt"), 3);
        assertEquals(new Weighted(List.of(stone)), parse(Weighted.CODEC, "stone"));
        assertEquals(new Weighted(List.of(dirt)), parse(Weighted.CODEC, "{block:dirt,weight:3}"));
        assertEquals(new Weighted(List.of(stone, dirt)), parse(Weighted.CODEC, "[stone,{block:dirt,weight:3}]"));
        assertEquals(new CaveCover.Pick("x", 1), parse(CaveCover.Pick.CODEC, "x"));
        assertEquals(new CaveCover.Pick("x", 2), parse(CaveCover.Pick.CODEC, "{block:x,weight:2}"));
    }

    private static IslandProfile profile(String style) {
        return parse(IslandProfile.CODEC, "{mode:auto,style:'" + style + "'}");
    }

    /**
     * snowy_plains matches both snowy_* and *, and priority 5 beats -1. desert and a null biome
     * fall through to *, and deep_ocean matches through the ocean tag. Naming none or an unknown
     * style gives null, and the reload puts the pack's styles back.
     */
    @Test
    void styleMatchingRules() throws Exception {
        try (var t = TestServer.start()) {
            SkyblockData.styleLoader().apply(Map.of(id("t:snow"), json("{biomes:['minecraft:snowy_*'],priority:5}"),
                    id("t:sea"), json("{biomes:['#minecraft:is_ocean']}"), id("t:any"), json("{biomes:['*'],priority:-1}")), null, null);
            var auto = profile("auto");
            var snow = SkyblockData.style(profile("t:snow"), null);
            var any = SkyblockData.style(profile("t:any"), null);
            assertSame(snow, SkyblockData.style(auto, biome(t, "snowy_plains")));
            assertSame(any, SkyblockData.style(auto, biome(t, "desert")));
            assertSame(any, SkyblockData.style(auto, null));
            assertSame(SkyblockData.style(profile("t:sea"), null), SkyblockData.style(auto, biome(t, "deep_ocean")));
            assertTrue(snow != any && SkyblockData.style(profile("none"), null) == null && SkyblockData.style(profile("t:x"), null) == null);
            t.server.reload();
        }
    }

    /**
     * With the clear slot loaded, chunk 0, 19 has no starts while chunk 7, -7 keeps its village
     * start, so the slot reaches one candidate and not the other.
     */
    @Test
    void clearedSlotsGetNoStarts() throws Exception {
        try (var t = TestServer.start()) {
            // 0,19 and 7,-7: test:grid candidates with village starts
            SkyblockData.dimensionLoader().apply(Map.of(id("test:o"),
                    json("{dimension:overworld,clear_slots:[{radius:24,offset_x:8,offset_z:312}]}")), null, null);
            var chunks = t.overworld().getChunkSource();
            assertTrue(chunks.getChunkWithStarts(0, 19).getAllStarts().isEmpty());
            assertFalse(chunks.getChunkWithStarts(7, -7).getAllStarts().isEmpty());
            t.server.reload();
        }
    }
}
