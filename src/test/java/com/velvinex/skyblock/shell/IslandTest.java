/*
 * Tests the islands built around a village start. @BeforeAll locates the plains village nearest
 * the origin and keeps its start, its first piece's box and that box's centre for every test. The
 * tests check placed blocks in the overworld against none in the nether, and the widened start
 * box. They also cover worldgen reads during ShellPlacer placement, generator heights under
 * SkyblockData.beginLevel, and IslandShape modes built through shape. The rest covers biome-driven
 * palettes and styles and how Deposits carves into an island.
 */
package com.velvinex.skyblock.shell;

import static com.velvinex.skyblock.shell.AutoKind.Kind.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.velvinex.skyblock.SkyblockData;
import com.velvinex.skyblock.TestServer;
import com.velvinex.skyblock.world.DimensionSettings;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap.Types;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Structure islands around a village start, and the rules they rest on. */
class IslandTest {

    /**
     * Shared by every test and set once in start; no test reassigns them.
     */
    static TestServer t;
    static MinecraftServer s;
    static ServerLevel o;
    static StructureStart v;
    static BoundingBox house;
    static BlockPos c;

    @BeforeAll
    static void start() throws Exception {
        t = TestServer.start();
        s = t.server;
        o = s.overworld();
        BlockPos at = gen(o).findNearestMapStructure(o, HolderSet.direct(structure("village_plains")), BlockPos.ZERO, 20,
                false).getFirst();
        // Takes the first start found in the located chunk, which the locate guarantees to exist.
        v = o.structureManager().startsAt(new ChunkPos(at)).getFirst();
        house = v.getPieces().getFirst().getBoundingBox();
        c = house.getCenter();
    }

    @AfterAll
    static void stop() throws Exception {
        t.close();
    }

    static Holder<Structure> structure(String id) {
        return s.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .getHolderOrThrow(ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(id)));
    }

    static Holder<Biome> biome(ResourceKey<Biome> key) {
        return s.registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(key);
    }

    static ChunkGenerator gen(ServerLevel level) {
        return level.getChunkSource().getGenerator();
    }

    /**
     * Parses JSON text through a codec and throws on any error; Gson's lenient parser accepts the
     * unquoted keys and single quotes used in the profiles below.
     */
    static <T> T decode(Codec<T> codec, String json) {
        return codec.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    /**
     * Builds an island for the shared village from its pieces and their made boxes, the decoded
     * profile and its palette, with fixed seed and height arguments so results repeat.
     */
    static IslandShape shape(String json, IslandStyle.Resolved art) {
        IslandProfile p = decode(IslandProfile.CODEC, json);
        return IslandShape.build(v.getPieces(), StartBoxes.boxes(v.getPieces()), p, SkyblockData.palette(p), 7L,
                -64, 320, 63, s.getStructureManager(), art, v.getChunkPos());
    }

    static Block at(ServerLevel level, int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z)).getBlock();
    }

    @Test
    void villageGetsStoneIslandOutsideItsPiecesAndNetherNone() {
        BoundingBox bb = v.getBoundingBox();
        // Loads every chunk the start box covers (shifting by 4 turns blocks into chunks), so the
        // island exists before any block is read.
        for (int x = bb.minX() >> 4; x <= bb.maxX() >> 4; x++) {
            for (int z = bb.minZ() >> 4; z <= bb.maxZ() >> 4; z++) o.getChunk(x, z);
        }
        int y = house.minY();
        // Under the house floor come grass, then dirt, then stone 6 down; the column just west of
        // the house is grass at floor level.
        assertEquals(List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.STONE, Blocks.GRASS_BLOCK),
                List.of(at(o, c.getX(), y - 1, c.getZ()), at(o, c.getX(), y - 2, c.getZ()), at(o, c.getX(), y - 6, c.getZ()),
                        at(o, house.minX() - 1, y, c.getZ())));
        // The house interior stays air from just above the floor to below the roof, so the island
        // never fills a piece.
        for (int k = y + 1; k < house.maxY() - 1; k++) assertEquals(Blocks.AIR, at(o, c.getX(), k, c.getZ()));
        ServerLevel n = s.getLevel(Level.NETHER);
        ChunkPos cp = v.getChunkPos();
        long placed = ShellPlacer.chunkCount();
        // Placing the same start into the nether must not raise the shell chunk count, so no
        // island is built there. Afterwards the floor is cobblestone with air below it.
        v.placeInChunk(new WorldGenRegion(n, cp), n.structureManager(), gen(n), RandomSource.create(1),
                new BoundingBox(cp.getMinBlockX(), 0, cp.getMinBlockZ(), cp.getMaxBlockX(), 255, cp.getMaxBlockZ()), cp);
        assertEquals(placed, ShellPlacer.chunkCount());
        assertEquals(List.of(Blocks.COBBLESTONE, Blocks.AIR), List.of(at(n, c.getX(), y, c.getZ()), at(n, c.getX(), y - 1, c.getZ())));
    }

    @Test
    void startBoxWidenedHorizontallyByProfileReach() {
        // The start box equals the union of the made piece boxes grown 37 blocks in x and z and 0
        // in y.
        BoundingBox pieces = BoundingBox.encapsulatingBoxes(List.of(StartBoxes.boxes(v.getPieces()))).orElseThrow();
        // 12 from the village's terrain adaptation, 25 from padding 6.
        assertEquals(pieces.inflatedBy(37, 0, 37), v.getBoundingBox());
        // The igloo's own profile (padding 4), the stronghold the fallback's (padding 5).
        assertEquals(List.of(22, 23), List.of(SkyblockData.reach(structure("igloo").value()),
                SkyblockData.reach(structure("stronghold").value())));
    }

    @Test
    void worldgenReadsSeeIslandOnlyWhilePlacing() {
        // Chunk 0,0 is the placement chunk handed to place and endPlacement, and the region reads
        // through the End at the village chunk.
        ChunkPos far = new ChunkPos(0, 0);
        WorldGenRegion end = new WorldGenRegion(s.getLevel(Level.END), v.getChunkPos());
        BlockPos under = c.atY(house.minY() - 3);
        ShellPlacer.place(v, new WorldGenRegion(o, far), o.structureManager(), gen(o), far);
        // While the placement is open, the read 3 below the floor sees island stone, the centre
        // sees air, and the surface height is the house floor.
        assertEquals(Blocks.STONE, end.getBlockState(under).getBlock());
        assertTrue(end.getBlockState(c).isAir());
        assertEquals(house.minY(), end.getHeight(Types.WORLD_SURFACE_WG, c.getX(), c.getZ()));
        ShellPlacer.endPlacement(end, far);
        // After endPlacement the same read is air again, so the island is visible only during
        // placement.
        assertTrue(end.getBlockState(under).isAir());
    }

    @Test
    void generatorGivesParentTerrainAndLevelHeightOnlyWithIslands() {
        ServerLevel n = s.getLevel(Level.NETHER);
        var rs = o.getChunkSource().randomState();
        var nrs = n.getChunkSource().randomState();
        assertEquals(Blocks.STONE, gen(o).getBaseColumn(0, 0, o, rs).getBlock(0).getBlock());
        assertTrue(gen(n).getBaseColumn(0, 0, n, nrs).getBlock(5).isAir());
        int first = gen(o).getBaseHeight(0, 0, Types.WORLD_SURFACE_WG, o, rs);
        int other = gen(o).getBaseHeight(300, 300, Types.WORLD_SURFACE_WG, o, rs);
        int nether = gen(n).getBaseHeight(300, 300, Types.WORLD_SURFACE_WG, n, nrs);
        assertNotEquals(first, other);
        // Inside beginLevel(true), the overworld reports the 0,0 height at 300,300 too, while the
        // nether is unchanged. finally resets the flag so later tests, and the check just after,
        // see normal heights.
        SkyblockData.beginLevel(true);
        try {
            assertEquals(List.of(first, first, nether), List.of(gen(o).getBaseHeight(0, 0, Types.WORLD_SURFACE_WG, o, rs),
                    gen(o).getBaseHeight(300, 300, Types.WORLD_SURFACE_WG, o, rs),
                    gen(n).getBaseHeight(300, 300, Types.WORLD_SURFACE_WG, n, nrs)));
        } finally {
            SkyblockData.beginLevel(false);
        }
        assertEquals(other, gen(o).getBaseHeight(300, 300, Types.WORLD_SURFACE_WG, o, rs));
    }

    @Test
    void modesShapeTheIsland() {
        int x = c.getX(), z = c.getZ(), i;
        // In surface mode the island's top is one under the house floor, nothing solid rises above
        // the floor, and the cave cover is dropped.
        IslandShape surface = shape("{mode:surface,cave_cover:{floor:['minecraft:moss_block']}}", null);
        i = surface.index(x, z);
        assertEquals(house.minY() - 1, surface.top[i]);
        assertFalse(surface.solidAt(x, house.minY() + 1, z));
        assertNull(surface.caveCover);
        // Buried mode without a cave fills the space above the roof.
        assertTrue(shape("{mode:buried,entrance:false}", null).solidAt(x, house.maxY() + 1, z));
        // A cave interior keeps the cave cover and leaves air above the roof, while each column's
        // top block stays solid.
        IslandShape cave = shape("{mode:buried,interior:cave,entrance:false,cave_cover:{floor:['minecraft:moss_block']}}", null);
        assertNotNull(cave.caveCover);
        assertFalse(cave.solidAt(x, house.maxY() + 1, z));
        assertTrue(cave.solidAt(x, cave.top[i], z));
        IslandShape basin = shape("{mode:basin,basin:{fluid:'minecraft:lava',level:70}}", null);
        assertEquals(Blocks.LAVA, basin.fluid.getBlock());
        // A non-fluid block such as stone falls back to water.
        assertEquals(Blocks.WATER, shape("{mode:basin,basin:{fluid:'minecraft:stone'}}", null).fluid.getBlock());
        // Finds the first column holding fluid. Columns are stored row by row in z, so index w+2
        // is x0+2, z0+1.
        for (i = 0; basin.fluidTop[i] == IslandShape.NONE; i++) { }
        int bx = basin.x0 + i % basin.w, bz = basin.z0 + i / basin.w;
        // With a fluid level of 70, the world-surface height is 71, while the ocean-floor height
        // stays below it.
        assertEquals(71, basin.groundAt(Types.WORLD_SURFACE_WG, bx, bz));
        assertTrue(basin.groundAt(Types.OCEAN_FLOOR_WG, bx, bz) < 71);
        // Six fixed argument sets pin one result each, including NOTHING for one set and SURFACE
        // once UNKNOWN replaces its seventh argument.
        assertEquals(List.of(BURIED, BURIED, BASIN, BURIED, NOTHING, SURFACE), List.of(
                AutoKind.classify(true, false, false, false, 60, 70, 64, 64, 63, -64),
                AutoKind.classify(false, false, false, false, 10, 20, 64, 64, 63, -64),
                AutoKind.classify(false, false, true, false, 50, 60, 64, 55, 63, -64),
                AutoKind.classify(false, true, false, false, 40, 70, 64, 64, 63, -64),
                AutoKind.classify(false, false, false, true, 90, 95, 64, 64, 63, -64),
                AutoKind.classify(false, false, false, true, 90, 95, AutoKind.UNKNOWN, 0, 63, -64)));
    }

    @Test
    void palettesAndStylesFollowTheBiome() {
        // A desert palette and an ocean-tag palette whose top names an unknown block.
        IslandProfile p = decode(IslandProfile.CODEC, "{mode:surface,biome_palettes:["
                + "{biomes:['minecraft:desert'],palette:{body:'minecraft:sandstone'}},"
                + "{biomes:['#minecraft:is_ocean'],palette:{body:'minecraft:sand',top:'minecraft:nope'}}]}");
        Palette.Resolved ocean = SkyblockData.palette(p, biome(Biomes.DEEP_OCEAN));
        assertEquals(Blocks.SANDSTONE, SkyblockData.palette(p, biome(Biomes.DESERT)).body[0].getBlock());
        // The unknown top falls back to the very same body array, and the stable block defaults to
        // stone.
        assertSame(ocean.body, ocean.top);
        assertEquals(Blocks.STONE, ocean.stable.getBlock());
        // Plains matches neither entry, so it gets the default grass top.
        assertEquals(Blocks.GRASS_BLOCK, SkyblockData.palette(p, biome(Biomes.PLAINS)).top[0].getBlock());
        IslandStyle.Resolved meadow = SkyblockData.style(p, biome(Biomes.PLAINS));
        assertNotNull(meadow);
        assertNull(SkyblockData.style(p, biome(Biomes.DESERT)));
        // An explicit style id resolves to the same object the plains biome got, even with a null
        // biome; style none gives null.
        assertSame(meadow, SkyblockData.style(decode(IslandProfile.CODEC, "{mode:surface,style:'test:meadow'}"), null));
        assertNull(SkyblockData.style(decode(IslandProfile.CODEC, "{mode:surface,style:none}"), biome(Biomes.PLAINS)));
        IslandShape art = shape("{mode:surface}", meadow);
        // A one-element array lets the lambda count the art blocks.
        int[] n = {0};
        art.forEachArt((k, st) -> {
            n[0]++;
            // Art positions arrive as packed longs, and none may lie inside a piece box.
            assertFalse(art.insideBox(BlockPos.getX(k), BlockPos.getY(k), BlockPos.getZ(k)));
        });
        assertTrue(n[0] > 0);
    }

    @Test
    void depositsGoIntoSolidColumnsAwayFromPieces() {
        IslandShape sh = shape("{mode:surface,depth:30}", null);
        // The diamond deposit always spawns, exactly twice, with water and a clay ring; the gold
        // one has chance 0.
        List<BlockPos> got = Deposits.carve(sh, List.of(
                decode(DimensionSettings.Deposit.CODEC, "{block:'minecraft:diamond_ore',fluid:'minecraft:water',"
                        + "ring:'minecraft:clay',chance:1,min_count:2,max_count:2}"),
                decode(DimensionSettings.Deposit.CODEC, "{block:'minecraft:gold_ore',chance:0}")), 5L);
        assertFalse(got.isEmpty());
        for (BlockPos p : got) {
            // Each deposit sits one above its column's bottom, with water above it and clay on its
            // +x side.
            assertEquals(sh.bottom[sh.index(p.getX(), p.getZ())] + 1, p.getY());
            assertEquals(List.of(Blocks.DIAMOND_ORE, Blocks.WATER, Blocks.CLAY), List.of(sh.special.get(p.asLong()).getBlock(),
                    sh.special.get(p.above().asLong()).getBlock(), sh.special.get(p.offset(1, 0, 0).asLong()).getBlock()));
        }
        // A chance of 0 never places the gold block anywhere.
        assertTrue(sh.special.values().stream().noneMatch(st -> st.getBlock() == Blocks.GOLD_ORE));
    }
}
