/*
 * Builds floating islands around generated structures, one chunk at a time, and writes them
 * straight into the chunk. place is called for each chunk with a structure start. It gets or
 * builds the IslandShape for that start, writes the body, fluid, decoration, piece fills and art
 * that fall inside the chunk, and leaves a Placing in a thread-local. While that Placing is set,
 * groundAt and islandBlockAt answer from the shape. endPlacement then reads and clears it, trims
 * under the body, adds descents, holds falling surfaces, lays road beds, carves, and queues the
 * chunk to be sent again. The LongAdder counters add up the time and count of placements and of
 * shape builds.
 */
package com.velvinex.skyblock.shell;

import com.velvinex.skyblock.ArcadiaSkyblock;
import com.velvinex.skyblock.SkyblockData;
import com.velvinex.skyblock.world.DimensionSettings;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.neoforged.neoforge.common.Tags;

public final class ShellPlacer {

    /**
     * Total nanoseconds spent in the timed part of place, shape builds included. LongAdder keeps
     * the adds cheap when several generation threads place at once.
     */
    private static final LongAdder NANOS = new LongAdder();
    /**
     * Counts the chunks that reach the timed part of place. The early returns for dimensions
     * without structure islands, and for starts with no pieces, are not counted.
     */
    private static final LongAdder CHUNKS = new LongAdder();
    /**
     * Nanoseconds spent inside shape builds. They are counted whether the build gave a shape, gave
     * null or threw.
     */
    private static final LongAdder BUILD_NANOS = new LongAdder();
    private static final LongAdder BUILDS = new LongAdder();
    /**
     * Read once, when the class loads, from a JVM system property. When true, AUTO classification,
     * deposits, built islands and skipped islands are logged at info level.
     */
    private static final boolean DEBUG = Boolean.getBoolean("arcadia_skyblock.debug");
    /** Only the piece fills are written, the island itself is handed out through islandBlockAt. */
    private static final boolean GROUND_ONLY = Boolean.getBoolean("arcadia_skyblock.island_ground_only");

    /**
     * Per-chunk state passed from place to endPlacement. below is indexed dx + 16 * dz and is null
     * in ground-only mode or when the shape has trimming off. others holds the piece boxes of
     * other structures that overlap this chunk.
     */
    private record Placing(IslandShape shape, int chunkX, int chunkZ, int[] below, List<BoundingBox> others) {}

    /** Thread local handoff between place and endPlacement. */
    private static final ThreadLocal<Placing> CURRENT = new ThreadLocal<>();

    private ShellPlacer() {
    }

    /**
     * These accessors read the adders. A sum taken while placements are still running may leave
     * out adds that are in progress.
     */
    public static long totalNanos() {
        return NANOS.sum();
    }

    public static long chunkCount() {
        return CHUNKS.sum();
    }

    public static long buildCount() {
        return BUILDS.sum();
    }

    public static long buildNanos() {
        return BUILD_NANOS.sum();
    }

    /**
     * Returns Integer.MIN_VALUE when no placement is active on this thread, so callers can tell no
     * island apart from any real height.
     */
    public static int groundAt(Heightmap.Types type, int x, int z) {
        Placing p = CURRENT.get();
        return p == null ? Integer.MIN_VALUE : p.shape.groundAt(type, x, z);
    }

    /**
     * The stable palette block where the current island is solid and no other structure's box lies,
     * null otherwise. Outside ground-only mode this only answers for positions outside the chunk
     * being placed.
     */
    public static BlockState islandBlockAt(int x, int y, int z) {
        Placing p = CURRENT.get();
        // Outside ground-only mode the own chunk is left out, because write has already put the
        // body there directly. Ground-only mode writes no body, so the shape answers for every
        // position, own chunk included.
        if (p == null || (!GROUND_ONLY && (x >> 4) == p.chunkX && (z >> 4) == p.chunkZ)) {
            return null;
        }
        // A position inside another structure's piece box gives null, so that structure keeps its
        // own blocks. A solid answer is always the palette's stable block, never the layered
        // choice pick would make.
        return p.shape.solidAt(x, y, z) && !inside(p.others, x, y, z) ? p.shape.palette.stable : null;
    }

    /** The first non-air block below each column's body, the trim stops before it. */
    private static int[] below(IslandShape s, WorldGenLevel level, ChunkAccess chunk, ChunkPos cp) {
        // There is one entry per chunk column, at index dx + 16 * dz. MIN_VALUE stays for columns
        // outside the island, and trimBelow skips those columns.
        int[] out = new int[256];
        Arrays.fill(out, Integer.MIN_VALUE);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int min = level.getMinBuildHeight();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = cp.getMinBlockX() + dx;
                int z = cp.getMinBlockZ() + dz;
                int i = s.index(x, z);
                // NONE in top marks a column the island does not occupy.
                if (i < 0 || s.top[i] == IslandShape.NONE) {
                    continue;
                }
                // Scans down from just under the body while the block is air. Example: with the
                // body bottom at 64, air from 63 to 51 and stone at 50, the entry is 50 and
                // trimBelow later clears 63 to 51. A solid block at bottom - 1 gives bottom - 1,
                // so nothing is trimmed. All air down to the build floor gives one below the
                // floor.
                int y = s.bottom[i] - 1;
                while (y >= min && chunk.getBlockState(pos.set(x, y, z)).isAir()) {
                    y--;
                }
                out[dx + 16 * dz] = y;
            }
        }
        return out;
    }

    /**
     * Ends a structure placement: trims below the island, opens descents, holds the surface, lays
     * road beds and carves, then marks the chunk to be sent again to the players watching it.
     */
    public static void endPlacement(WorldGenLevel level, ChunkPos chunkPos) {
        // The thread-local is cleared before anything else. A later place on this thread then
        // never sees this placement, in ground-only mode as well as when a later step throws.
        Placing p = CURRENT.get();
        CURRENT.remove();
        // Ground-only placements wrote only the piece fills. None of the follow-up steps run for
        // them, and the chunk is not queued for resending.
        if (GROUND_ONLY) {
            return;
        }
        // below is null when trimming is off for this shape or in ground-only mode, so this also
        // guards the array read in trimBelow.
        if (p != null && p.below != null) {
            trimBelow(p, level.getChunk(chunkPos.x, chunkPos.z), chunkPos);
        }
        if (p != null && p.shape.descentBoxes.length > 0) {
            descent(p.shape, level.getChunk(chunkPos.x, chunkPos.z), chunkPos);
        }
        if (p != null && !p.shape.surfaceBoxes.isEmpty()) {
            holdSurface(p.shape, level.getChunk(chunkPos.x, chunkPos.z), chunkPos);
        }
        if (p != null && !p.shape.matchBoxes.isEmpty()) {
            roadBed(p.shape, level.getChunk(chunkPos.x, chunkPos.z), chunkPos);
        }
        // Carved positions inside this chunk become air.
        if (p != null && !p.shape.carve.isEmpty()) {
            ChunkAccess chunk = level.getChunk(chunkPos.x, chunkPos.z);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            LongIterator it = p.shape.carve.iterator();
            while (it.hasNext()) {
                long key = it.nextLong();
                // carve holds positions from the whole island. Only those whose block X and Z fall
                // in this chunk are written, so each carved position is cleared by the one chunk
                // that contains it. Carving runs after the road bed and the surface hold, so a
                // position those steps filled still ends as air.
                if ((BlockPos.getX(key) >> 4) != chunkPos.x || (BlockPos.getZ(key) >> 4) != chunkPos.z) {
                    continue;
                }
                pos.set(BlockPos.getX(key), BlockPos.getY(key), BlockPos.getZ(key));
                chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
            }
        }
        // Resending needs a ServerLevel. A null p means place set nothing for this chunk, so there
        // is nothing to resend.
        if (p == null || !(level instanceof ServerLevel server)) {
            return;
        }
        LevelChunk chunk = server.getChunk(chunkPos.x, chunkPos.z);
        // Each player the chunk map lists for this chunk gets it queued again. Without this,
        // players who already received the chunk would keep the copy sent before these writes.
        for (ServerPlayer player : server.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
            player.connection.chunkSender.markChunkPendingToSend(chunk);
        }
    }

    /** Fills the island surface at the bottom of each road box where it was left air. */
    private static void roadBed(IslandShape s, ChunkAccess chunk, ChunkPos cp) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (BoundingBox b : s.matchBoxes) {
            // Only the bottom layer of each road box is used. A position there is filled only
            // where that layer equals the island top in that column and the shape counts it solid.
            // Example: a box with minY 70 over a column whose top is 70 gets a surface block at 70
            // if that spot was left air. A column whose top is 69 is left alone.
            int y = b.minY();
            for (int x = Math.max(b.minX(), cp.getMinBlockX()); x <= Math.min(b.maxX(), cp.getMaxBlockX()); x++) {
                for (int z = Math.max(b.minZ(), cp.getMinBlockZ()); z <= Math.min(b.maxZ(), cp.getMaxBlockZ()); z++) {
                    int i = s.index(x, z);
                    if (i < 0 || s.top[i] != y || !s.solidAt(x, y, z)) {
                        continue;
                    }
                    if (chunk.getBlockState(pos.set(x, y, z)).isAir()) {
                        // pick gives the block write would have put there. Since fromTop is zero,
                        // this is the top layer, or a cliff block on a steep column.
                        chunk.setBlockState(pos, pick(s, Column.of(s, x, z, s.top[i], s.bottom[i]), y), false);
                    }
                }
            }
        }
    }

    /** Swaps falling blocks in the surface boxes that have nothing to rest on for holdable ones. */
    private static void holdSurface(IslandShape s, ChunkAccess chunk, ChunkPos cp) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
        for (BoundingBox b : s.surfaceBoxes) {
            for (int x = Math.max(b.minX(), cp.getMinBlockX()); x <= Math.min(b.maxX(), cp.getMaxBlockX()); x++) {
                for (int z = Math.max(b.minZ(), cp.getMinBlockZ()); z <= Math.min(b.maxZ(), cp.getMaxBlockZ()); z++) {
                    // Starting one above the build floor keeps y - 1 inside the chunk's height
                    // range.
                    for (int y = Math.max(b.minY(), chunk.getMinBuildHeight() + 1); y <= b.maxY(); y++) {
                        BlockState st = chunk.getBlockState(pos.set(x, y, z));
                        if (!(st.getBlock() instanceof FallingBlock)) {
                            continue;
                        }
                        // isFree says whether a falling block would drop into the block below.
                        // Only those falling blocks are swapped for the palette's holdable form.
                        // Example: sand over air is replaced, while sand over stone stays.
                        if (!FallingBlock.isFree(chunk.getBlockState(below.set(x, y - 1, z)))) {
                            continue;
                        }
                        chunk.setBlockState(pos, s.palette.holdable(st), false);
                    }
                }
            }
        }
    }

    /**
     * Puts a landing block under the open interior of each descent box and, when enabled, a ladder
     * along the middle of one of its inner walls.
     */
    private static void descent(IslandShape s, ChunkAccess chunk, ChunkPos cp) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos back = new BlockPos.MutableBlockPos();
        int minY = chunk.getMinBuildHeight();
        int maxY = chunk.getMaxBuildHeight() - 1;
        for (BoundingBox b : s.descentBoxes) {
            // The interior leaves out the box's one-block shell. A box less than three blocks wide
            // on X or Z has no interior, so it gets neither a landing nor a ladder.
            int ix0 = b.minX() + 1;
            int ix1 = b.maxX() - 1;
            int iz0 = b.minZ() + 1;
            int iz1 = b.maxZ() - 1;
            if (ix0 <= ix1 && iz0 <= iz1 && s.descentLanding != null) {
                for (int x = Math.max(ix0, cp.getMinBlockX()); x <= Math.min(ix1, cp.getMaxBlockX()); x++) {
                    for (int z = Math.max(iz0, cp.getMinBlockZ()); z <= Math.min(iz1, cp.getMaxBlockZ()); z++) {
                        // Only columns that are air at both the box floor and the box top count as
                        // open shaft.
                        if (!chunk.getBlockState(pos.set(x, b.minY(), z)).isAir()
                                || !chunk.getBlockState(pos.set(x, b.maxY(), z)).isAir()) {
                            continue;
                        }
                        // Follows the air down from the box floor, at most 32 blocks below it and
                        // never under the build floor. Example: with box minY 70, air down to 61
                        // and stone at 60, y ends at 61 and the stone at 60 becomes the landing.
                        int y = b.minY();
                        while (y > Math.max(minY, b.minY() - 32)
                                && chunk.getBlockState(pos.set(x, y - 1, z)).isAir()) {
                            y--;
                        }
                        BlockState under = chunk.getBlockState(pos.set(x, y - 1, z));
                        // The block found under the air is itself replaced. This happens only when
                        // it is not air, has no block entity, holds no fluid and sits above the
                        // build floor. A column still air at the 32-block limit gets no landing.
                        if (y - 1 > minY && !under.isAir() && !under.hasBlockEntity()
                                && under.getFluidState().isEmpty()) {
                            chunk.setBlockState(pos, s.descentLanding, false);
                        }
                    }
                }
            }
            if (!s.descentLadder || ix0 > ix1 || iz0 > iz1) {
                continue;
            }
            // mx and mz are the interior midpoints. Each wall entry gives the ladder column just
            // inside one side plus the step toward the wall block that backs it. For example, {mx,
            // iz0, 0, -1} puts the backing at iz0 - 1, on the north side.
            int mx = (ix0 + ix1) >> 1;
            int mz = (iz0 + iz1) >> 1;
            int[][] walls = {{mx, iz0, 0, -1}, {mx, iz1, 0, 1}, {ix0, mz, -1, 0}, {ix1, mz, 1, 0}};
            for (int[] wl : walls) {
                int x = wl[0], z = wl[1];
                int bx = x + wl[2], bz = z + wl[3];
                // The ladder column and its backing must be in one chunk. Walls split by a chunk
                // border are passed over; the first wall that fits gets the ladder in its own
                // chunk only, so every chunk picks the same wall.
                if ((x >> 4) != (bx >> 4) || (z >> 4) != (bz >> 4)) {
                    continue;
                }
                if ((x >> 4) != cp.x || (z >> 4) != cp.z) {
                    break;
                }
                // The ladder faces away from its backing, which is the opposite of the step. For
                // the first wall the step is 0, -1, so the ladder faces south.
                Direction facing = Direction.fromDelta(-wl[2], 0, -wl[3]);
                // The run starts at the box top. It extends down while the block below is air, to
                // at most 32 under the box floor and one above the build floor. It extends up
                // while the block above is air, to at most 24 over the box top and the highest
                // buildable y.
                int lo = b.maxY();
                while (lo > Math.max(minY + 1, b.minY() - 32)
                        && chunk.getBlockState(pos.set(x, lo - 1, z)).isAir()) {
                    lo--;
                }
                int hi = b.maxY();
                while (hi < Math.min(maxY, b.maxY() + 24)
                        && chunk.getBlockState(pos.set(x, hi + 1, z)).isAir()) {
                    hi++;
                }
                BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, facing);
                // Only air cells get a rung, and only where the backing face toward the ladder is
                // sturdy, so the run can have gaps where the wall is open.
                for (int y = lo; y <= hi; y++) {
                    if (!chunk.getBlockState(pos.set(x, y, z)).isAir()) {
                        continue;
                    }
                    back.set(bx, y, bz);
                    if (chunk.getBlockState(back).isFaceSturdy(chunk, back, facing)) {
                        chunk.setBlockState(pos, ladder, false);
                    }
                }
                // Once the first fitting wall lies in this chunk, no other wall of this box is
                // tried, whether or not any rung was placed.
                break;
            }
        }
    }

    /**
     * Clears the blocks between each column's body and the ground found below it, except inside the
     * structure's boxes and at island art positions.
     */
    private static void trimBelow(Placing p, ChunkAccess chunk, ChunkPos cp) {
        IslandShape s = p.shape;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();
        // Only the boxes near this chunk, most columns walk an empty list instead of all of them.
        List<BoundingBox> local = new ArrayList<>();
        for (BoundingBox b : s.boxes) {
            if (b.maxX() >= cp.getMinBlockX() && b.minX() <= cp.getMaxBlockX()
                    && b.maxZ() >= cp.getMinBlockZ() && b.minZ() <= cp.getMaxBlockZ()) {
                local.add(b);
            }
        }
        // These hold the Y ranges of the local boxes that cover the current column. nb counts how
        // many are set and never exceeds local.size().
        int[] lo = new int[local.size()];
        int[] hi = new int[local.size()];
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                // A floor other than MIN_VALUE marks a column the island occupies, so s.index(x,
                // z) below is valid.
                int floor = p.below[dx + 16 * dz];
                if (floor == Integer.MIN_VALUE) {
                    continue;
                }
                int x = cp.getMinBlockX() + dx;
                int z = cp.getMinBlockZ() + dz;
                int nb = 0;
                for (BoundingBox b : local) {
                    if (x >= b.minX() && x <= b.maxX() && z >= b.minZ() && z <= b.maxZ()) {
                        lo[nb] = b.minY();
                        hi[nb++] = b.maxY();
                    }
                }
                // Walks down from just under the body to one above the floor, so both the floor
                // block and the body stay. Only the structure's own boxes are tested here, not
                // other structures' boxes.
                for (int y = s.bottom[s.index(x, z)] - 1; y > floor; y--) {
                    boolean inBox = false;
                    for (int k = 0; k < nb && !inBox; k++) {
                        inBox = y >= lo[k] && y <= hi[k];
                    }
                    // Positions inside an own box's Y range in this column, and art positions,
                    // keep whatever is there. Air positions are skipped because there is nothing
                    // to clear.
                    if (inBox || chunk.getBlockState(pos.set(x, y, z)).isAir()
                            || s.artAt(BlockPos.asLong(x, y, z)) != null) {
                        continue;
                    }
                    chunk.setBlockState(pos, air, false);
                }
            }
        }
    }

    public static void place(StructureStart start, WorldGenLevel level, StructureManager structures,
            ChunkGenerator generator, ChunkPos chunkPos) {
        // A Placing left behind by a place with no matching endPlacement is dropped first. Each
        // call therefore starts with none, and sets one only if an island was placed.
        CURRENT.remove();
        ServerLevel server = level.getLevel();
        DimensionSettings settings = SkyblockData.dimension(server.dimension());
        // Both early returns come before the timer starts, so these chunks add nothing to NANOS or
        // CHUNKS.
        if (settings == null || !settings.structureIslands()) {
            return;
        }
        List<StructurePiece> pieces = start.getPieces();
        if (pieces.isEmpty()) {
            return;
        }
        long startNanos = System.nanoTime();
        try {
            BoundingBox[] boxes = StartBoxes.of(start);
            Structure structure = start.getStructure();
            // The key is the same for every chunk of one start, so ShellCache can give all of them
            // one shape. Build exceptions are caught inside the callback and turned into null,
            // which means no island, instead of failing the chunk.
            ShellCache.Key key = new ShellCache.Key(server.dimension(), structure, start.getChunkPos().toLong());
            IslandShape shape = ShellCache.get(key, () -> {
                long buildStart = System.nanoTime();
                try {
                    return build(start, pieces, boxes, level, server, generator);
                } catch (RuntimeException failure) {
                    ArcadiaSkyblock.LOGGER.error("Structure island failed for {} at {}, it keeps no island",
                            level.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(structure),
                            start.getChunkPos(), failure);
                    return null;
                } finally {
                    // Build time and count are recorded in finally, so failed and null builds are
                    // counted too.
                    BUILD_NANOS.add(System.nanoTime() - buildStart);
                    BUILDS.increment();
                }
            });
            // Other structures' boxes are gathered only when there is an island to write.
            List<BoundingBox> others = shape == null ? List.of() : otherBoxes(start, structures, chunkPos);
            if (shape != null && GROUND_ONLY) {
                // Ground-only mode writes nothing but the piece fills.
                fillPieces(shape, level.getChunk(chunkPos.x, chunkPos.z), new BlockPos.MutableBlockPos(),
                        others,
                        Math.max(chunkPos.getMinBlockX(), shape.minX),
                        Math.min(chunkPos.getMaxBlockX(), shape.maxX),
                        Math.max(chunkPos.getMinBlockZ(), shape.minZ),
                        Math.min(chunkPos.getMaxBlockZ(), shape.maxZ));
                CURRENT.set(new Placing(shape, chunkPos.x, chunkPos.z, null, others));
            } else if (shape != null) {
                // below is measured after write has put the body in, so it sees the gap under the
                // body as it stands now. It is measured before writeArt, so art blocks are never
                // read as the floor.
                ChunkAccess chunk = level.getChunk(chunkPos.x, chunkPos.z);
                write(shape, level, chunk, chunkPos, others);
                int[] under = shape.trimBelow ? below(shape, level, chunk, chunkPos) : null;
                writeArt(shape, chunk, chunkPos, others);
                CURRENT.set(new Placing(shape, chunkPos.x, chunkPos.z, under, others));
            }
        } catch (RuntimeException ex) {
            ArcadiaSkyblock.LOGGER.error("Structure island failed for {} at {}",
                    level.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(start.getStructure()),
                    start.getChunkPos(), ex);
        } finally {
            NANOS.add(System.nanoTime() - startNanos);
            CHUNKS.increment();
        }
    }

    /**
     * Returns null for a structure whose profile skips, whose placement is dense, or whose auto
     * classification decides nothing.
     */
    private static IslandShape build(StructureStart start, List<StructurePiece> pieces, BoundingBox[] boxes,
            WorldGenLevel level, ServerLevel server, ChunkGenerator generator) {
        Holder<Structure> holder = level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE)
                .wrapAsHolder(start.getStructure());
        // A profile registered for this exact structure wins. Otherwise the fallback chooses one
        // from the biome at the centre of the first piece box.
        IslandProfile profile = SkyblockData.direct(holder);
        RandomState randomState = server.getChunkSource().randomState();
        // The biome at the centre of the first piece box.
        BlockPos c = boxes[0].getCenter();
        // Noise biomes are addressed in quart coordinates of four blocks each, so every axis goes
        // through QuartPos.fromBlock.
        Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(c.getX()), QuartPos.fromBlock(c.getY()), QuartPos.fromBlock(c.getZ()),
                randomState.sampler());
        if (profile == null) {
            profile = SkyblockData.fallback(biome);
        }
        if (profile.mode() == IslandProfile.Mode.SKIP) {
            return none(holder, start, "skip");
        }
        // Starts from the single centre point, which lies inside boxes[0], and then grows to
        // enclose every piece box. The result is the union box of the start.
        BoundingBox all = BoundingBox.encapsulatingPositions(List.of(c)).orElseThrow();
        for (BoundingBox b : boxes) {
            all.encapsulate(b);
        }
        // Takes the midpoint of the union box. >> 1 rounds toward negative infinity, so minX -11
        // and maxX 4 give -4.
        int cx = (all.minX() + all.maxX()) >> 1;
        int cz = (all.minZ() + all.maxZ()) >> 1;
        // Dimensions with a ceiling have no ground or seabed to read.
        boolean ceiling = server.dimensionType().hasCeiling();
        // Both heights come from the generator's own height computation at the centre column. The
        // first is the terrain top and the second the top under any water. In dimensions with a
        // ceiling both stay MIN_VALUE, so surface falls back to biome.
        int ground = ceiling ? Integer.MIN_VALUE
                : generator.getBaseHeight(cx, cz, Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
        int seabed = ceiling ? Integer.MIN_VALUE
                : generator.getBaseHeight(cx, cz, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
        // When there is terrain above the build floor, the biome at its surface is used too.
        Holder<Biome> surface = ground > level.getMinBuildHeight() + 2
                ? generator.getBiomeSource().getNoiseBiome(QuartPos.fromBlock(cx), QuartPos.fromBlock(ground),
                        QuartPos.fromBlock(cz), randomState.sampler())
                : biome;
        if (profile.mode() == IslandProfile.Mode.AUTO) {
            for (StructurePlacement placement : server.getChunkSource().getGeneratorState()
                    .getPlacementsForStructure(holder)) {
                // If any random-spread placement of the structure has a spacing that
                // AutoKind.dense accepts, the structure gets no island, whatever this particular
                // start looks like.
                if (placement instanceof RandomSpreadStructurePlacement spread && AutoKind.dense(spread.spacing())) {
                    return none(holder, start, "dense");
                }
            }
            // True only when every piece is a jigsaw pool piece.
            boolean jigsaw = pieces.stream().allMatch(PoolElementStructurePiece.class::isInstance);
            // The structure counts as ocean when either the surface biome or the first piece's
            // biome carries an ocean tag.
            boolean ocean = isOcean(surface) || isOcean(biome);
            AutoKind.Kind kind = classify(start.getStructure(), all, ocean, jigsaw, ground, seabed,
                    generator.getSeaLevel(), level.getMinBuildHeight());
            if (DEBUG) {
                ArcadiaSkyblock.LOGGER.info("AUTO {} at {} kind {} y {} {} ground {} seabed {} ocean {} jigsaw {}",
                        holder.unwrapKey().map(k -> k.location().toString()).orElse("?"), start.getChunkPos(), kind,
                        all.minY(), all.maxY(), ground, seabed, ocean, jigsaw);
            }
            if (kind == AutoKind.Kind.NOTHING) {
                return none(holder, start, "nothing");
            }
            // BURIED and BASIN map to their own modes. Every other kind resolves as SURFACE, since
            // NOTHING already returned above.
            profile = profile.resolvedAs(switch (kind) {
                case BURIED -> IslandProfile.Mode.BURIED;
                case BASIN -> IslandProfile.Mode.BASIN;
                default -> IslandProfile.Mode.SURFACE;
            });
        }
        // Island art only where the dimension enables it.
        DimensionSettings settings = SkyblockData.dimension(server.dimension());
        // art is null unless the dimension turns island art on. The palette comes from the art's
        // palette only when the profile asks for that and the art names one. Otherwise it comes
        // from the profile and the first piece's biome, not the surface biome.
        IslandStyle.Resolved art = settings != null && settings.islandArt()
                ? SkyblockData.style(profile, surface) : null;
        Palette.Resolved palette = profile.stylePalette() && art != null && art.palette != null
                ? SkyblockData.palette(art.palette) : SkyblockData.palette(profile, biome);

        // The seed depends only on the world seed, the start chunk and the hash of the structure
        // id, with 0 when the id is absent. Every chunk of one start, and any rebuild of the same
        // start, therefore gets the same seed.
        long seed = server.getSeed()
                ^ ShellNoise.mix(start.getChunkPos().toLong() * 31L + holder.unwrapKey()
                        .map(k -> (long) k.location().hashCode()).orElse(0L));
        IslandShape shape = IslandShape.build(pieces, boxes, profile, palette, seed,
                level.getMinBuildHeight(), level.getMaxBuildHeight(), generator.getSeaLevel(),
                server.getStructureManager(), art, start.getChunkPos());
        if (settings != null && !settings.deposits().isEmpty()) {
            // Deposits use a seed kept apart from the shape's by xor with a fixed constant. The
            // returned positions are used here only for logging.
            List<BlockPos> deposits = Deposits.carve(shape, settings.deposits(), seed ^ 0x5DEECE66DL);
            if (DEBUG) {
                for (BlockPos p : deposits) {
                    ArcadiaSkyblock.LOGGER.info("DEPOSIT {} at {} {} {}",
                            holder.unwrapKey().map(k -> k.location().toString()).orElse("?"), p.getX(), p.getY(), p.getZ());
                }
            }
        }
        if (DEBUG) {
            // The entrance is logged only for BURIED profiles that have entrances turned on, and
            // shows off otherwise.
            String entrance = profile.mode() == IslandProfile.Mode.BURIED && profile.entrance()
                    ? String.valueOf(shape.entrance) : "off";
            String landing = shape.descentLanding == null
                    ? "none" : BuiltInRegistries.BLOCK.getKey(shape.descentLanding.getBlock()).toString();
            ArcadiaSkyblock.LOGGER.info("ISLAND {} at {} mode {} pieces {} doors {} entrance {} fails {} first {} fill {} breach {} shafts {} landing {} held {} roads {}",
                    holder.unwrapKey().map(k -> k.location().toString()).orElse("?"),
                    start.getChunkPos(), profile.mode(), pieces.size(), shape.openings,
                    entrance, Arrays.toString(shape.fails),
                    shape.firstDoor, profile.fillPieces(),
                    shape.carve.longStream().mapToObj(BlockPos::of).toList(),
                    shape.descentBoxes.length, landing,
                    shape.surfaceBoxes.size(), shape.matchBoxes.size());
        }
        return shape;
    }

    /**
     * Logs the reason under DEBUG and always returns null, so callers can write return none(...)
     * directly.
     */
    private static IslandShape none(Holder<Structure> holder, StructureStart start, String reason) {
        if (DEBUG) {
            ArcadiaSkyblock.LOGGER.info("NO_ISLAND {} at {} {}",
                    holder.unwrapKey().map(k -> k.location().toString()).orElse("?"), start.getChunkPos(), reason);
        }
        return null;
    }

    private static AutoKind.Kind classify(Structure structure, BoundingBox box, boolean ocean,
            boolean jigsaw, int ground, int seabed, int seaLevel, int minBuild) {
        TerrainAdjustment adapt = structure.terrainAdaptation();
        GenerationStep.Decoration step = structure.step();
        // BURY or ENCAPSULATE terrain adaptation counts as burial. The three underground
        // generation steps count as underground.
        boolean burial = adapt == TerrainAdjustment.BURY || adapt == TerrainAdjustment.ENCAPSULATE;
        boolean underground = step == GenerationStep.Decoration.UNDERGROUND_STRUCTURES
                || step == GenerationStep.Decoration.STRONGHOLDS
                || step == GenerationStep.Decoration.UNDERGROUND_DECORATION;
        return AutoKind.classify(burial, underground, ocean, jigsaw,
                box.minY(), box.maxY(), ground, seabed, seaLevel, minBuild);
    }

    /**
     * Checks the vanilla ocean and deep ocean tags and the NeoForge common ocean tag. Any one of
     * them is enough.
     */
    private static boolean isOcean(Holder<Biome> biome) {
        return biome.is(BiomeTags.IS_OCEAN)
                || biome.is(BiomeTags.IS_DEEP_OCEAN)
                || biome.is(Tags.Biomes.IS_OCEAN);
    }

    /** Boxes of other structures' pieces that overlap this chunk. Their positions win over our fill. */
    private static List<BoundingBox> otherBoxes(StructureStart start, StructureManager structures, ChunkPos cp) {
        List<BoundingBox> out = new ArrayList<>();
        // An accept-all predicate returns the starts of every structure that references this
        // chunk.
        for (StructureStart other : structures.startsForStructure(cp, s -> true)) {
            // The current start is skipped by identity. A different object for the same structure
            // and start chunk is skipped as well.
            if (other == start || (other.getStructure() == start.getStructure()
                    && other.getChunkPos().equals(start.getChunkPos()))) {
                continue;
            }
            for (StructurePiece piece : other.getPieces()) {
                BoundingBox b = piece.getBoundingBox();
                // Only X and Z are compared, so a box at any height over this chunk is kept.
                if (b.maxX() >= cp.getMinBlockX() && b.minX() <= cp.getMaxBlockX()
                        && b.maxZ() >= cp.getMinBlockZ() && b.minZ() <= cp.getMaxBlockZ()) {
                    out.add(b);
                }
            }
        }
        return out;
    }

    /**
     * Returns true at the first box that contains the point, and false for an empty list.
     */
    private static boolean inside(List<BoundingBox> boxes, int x, int y, int z) {
        for (BoundingBox b : boxes) {
            if (b.isInside(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    // Writes the island body, fluid and decoration of this chunk straight into the chunk.
    private static void write(IslandShape s, WorldGenLevel level, ChunkAccess chunk, ChunkPos cp, List<BoundingBox> others) {
        // Clips the work to the part of this chunk inside the shape's bounds. When that area is
        // empty, nothing is written here: no columns, no piece fills and no special blocks.
        int cx0 = Math.max(cp.getMinBlockX(), s.minX);
        int cx1 = Math.min(cp.getMaxBlockX(), s.maxX);
        int cz0 = Math.max(cp.getMinBlockZ(), s.minZ);
        int cz1 = Math.min(cp.getMaxBlockZ(), s.maxZ);
        if (cx0 > cx1 || cz0 > cz1) {
            return;
        }
        // The other structures' boxes plus the own boxes that reach this chunk, filtered once.
        List<BoundingBox> local = new ArrayList<>(others);
        for (BoundingBox b : s.boxes) {
            if (b.maxX() >= cx0 && b.minX() <= cx1 && b.maxZ() >= cz0 && b.minZ() <= cz1) {
                local.add(b);
            }
        }
        Palette.Resolved pal = s.palette;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The per box loops below only run over boxes near this chunk, a few instead of all.
        int[] lo = new int[local.size()];
        int[] hi = new int[local.size()];
        for (int x = cx0; x <= cx1; x++) {
            for (int z = cz0; z <= cz1; z++) {
                int i = s.index(x, z);
                if (i < 0 || s.top[i] == IslandShape.NONE) {
                    continue;
                }
                // X and Z were already tested, so each recorded range only needs a Y test later.
                int nb = 0;
                for (BoundingBox b : local) {
                    if (x >= b.minX() && x <= b.maxX() && z >= b.minZ() && z <= b.maxZ()) {
                        lo[nb] = b.minY();
                        hi[nb++] = b.maxY();
                    }
                }
                int top = s.top[i];
                int bottom = s.bottom[i];
                int caveLo = s.caveLo[i];
                int caveHi = s.caveHi[i];
                // supported says whether the position just below, walking upward, holds a full
                // block. It starts false, so the lowest written block is treated as unsupported.
                // Cave gaps, box ranges and shaft air reset it, so the first block written above
                // them goes through holdable.
                boolean supported = false;
                Column column = null;
                for (int y = bottom; y <= top; y++) {
                    if (y >= caveLo && y <= caveHi) {
                        supported = false;
                        continue;
                    }
                    boolean inBox = false;
                    for (int k = 0; k < nb && !inBox; k++) {
                        inBox = y >= lo[k] && y <= hi[k];
                    }
                    if (inBox) {
                        supported = false;
                        continue;
                    }
                    long key = BlockPos.asLong(x, y, z);
                    if (s.shaftAir.contains(key)) {
                        // Shaft air, the block above it has no support.
                        supported = false;
                        continue;
                    }
                    pos.set(x, y, z);
                    BlockState current = chunk.getBlockState(pos);
                    // An existing block is kept. A full collision block counts as support for the
                    // position above it.
                    if (!current.isAir()) {
                        supported = current.isCollisionShapeFullBlock(chunk, pos);
                        continue;
                    }
                    // The Column is built the first time this column actually needs a block
                    // chosen, then reused for its remaining heights.
                    if (column == null) {
                        column = Column.of(s, x, z, top, bottom);
                    }
                    BlockState state = pick(s, column, y);
                    boolean caveFloor = false;
                    if (s.caveCover != null && caveLo <= caveHi) {
                        // The block just under the cave gap can become a floor cover, and the
                        // block just over it a ceiling cover. This applies only when that cave
                        // edge lies outside every box range and outside shaft air. Each roll uses
                        // its own salt, so floor, ceiling and prop choices do not repeat one
                        // another.
                        if (y == caveLo - 1 && openCave(s, x, caveLo, z, lo, hi, nb)) {
                            state = cover(s, s.caveCover.floor(), s.caveCover.floorChance(), x, y, z, state, 1024);
                            caveFloor = true;
                        } else if (y == caveHi + 1 && openCave(s, x, caveHi, z, lo, hi, nb)) {
                            state = cover(s, s.caveCover.ceiling(), s.caveCover.ceilingChance(), x, y, z, state, 6144);
                        }
                    }
                    // This runs after the cover choice, so a cover block with nothing full below
                    // it is also swapped for its holdable form.
                    if (!supported) {
                        state = pal.holdable(state);
                    }
                    chunk.setBlockState(pos, state, false);
                    // Any block written here counts as support for the next height, even when its
                    // shape is not a full block.
                    supported = true;
                    if (caveFloor) {
                        // The prop goes at caveLo, inside the cave gap, which the loop skips on
                        // its next step, so the prop is not overwritten.
                        BlockState prop = cover(s, s.caveCover.props(), s.caveCover.propChance(), x, y + 1, z, null, 3072);
                        pos.set(x, y + 1, z);
                        if (prop != null && chunk.getBlockState(pos).isAir()) {
                            chunk.setBlockState(pos, prop, false);
                        }
                    }
                }
                // Columns with fluid get no decoration. For them, air from top + 1 up to fluidTop
                // is filled with the shape's fluid, outside box ranges.
                int fluidTop = s.fluidTop[i];
                if (fluidTop == IslandShape.NONE
                        && (s.decorationChance > 0 || (s.art != null && s.art.cover.length > 0))) {
                    decorate(s, level, chunk, pos, x, top, z, lo, hi, nb);
                }
                if (fluidTop == IslandShape.NONE) {
                    continue;
                }
                for (int y = top + 1; y <= fluidTop; y++) {
                    boolean inBox = false;
                    for (int k = 0; k < nb && !inBox; k++) {
                        inBox = y >= lo[k] && y <= hi[k];
                    }
                    if (inBox) {
                        continue;
                    }
                    pos.set(x, y, z);
                    if (chunk.getBlockState(pos).isAir()) {
                        chunk.setBlockState(pos, s.fluid, false);
                    }
                }
            }
        }
        // Piece fills run after the columns and fill only air, so they fill in around the body
        // without overwriting it.
        fillPieces(s, chunk, pos, others, cx0, cx1, cz0, cz1);
        // Special blocks overwrite whatever is at their position, unlike the fills and art. They
        // are never placed inside own or other structures' boxes, and only within the clipped area
        // of this chunk.
        for (Long2ObjectMap.Entry<BlockState> e : s.special.long2ObjectEntrySet()) {
            long key = e.getLongKey();
            int x = BlockPos.getX(key);
            int z = BlockPos.getZ(key);
            if (x < cx0 || x > cx1 || z < cz0 || z > cz1) {
                continue;
            }
            int y = BlockPos.getY(key);
            if (s.insideBox(x, y, z) || inside(others, x, y, z)) {
                continue;
            }
            pos.set(x, y, z);
            chunk.setBlockState(pos, e.getValue(), false);
        }
    }

    /**
     * Fills the air of the fill boxes and void fills with body rock, leaving out other structures'
     * boxes and, for void fills, covered positions and shaft air.
     */
    private static void fillPieces(IslandShape s, ChunkAccess chunk, BlockPos.MutableBlockPos pos,
                                   List<BoundingBox> others, int cx0, int cx1, int cz0, int cz1) {
        Palette.Resolved pal = s.palette;
        // Fill boxes run under the same clipped area as write. Every air position up to fillLimit,
        // outside other structures' boxes, gets body rock.
        for (BoundingBox b : s.fillBoxes) {
            for (int x = Math.max(cx0, b.minX()); x <= Math.min(cx1, b.maxX()); x++) {
                for (int z = Math.max(cz0, b.minZ()); z <= Math.min(cz1, b.maxZ()); z++) {
                    int high = fillLimit(s, b, x, z);
                    for (int y = b.minY(); y <= high; y++) {
                        if (!inside(others, x, y, z)) {
                            fillRock(chunk, pos, s, pal, x, y, z);
                        }
                    }
                }
            }
        }
        // Void fills also skip the positions their own covers test accepts and any shaft air.
        for (IslandShape.VoidFill v : s.voidFills) {
            BoundingBox b = v.box();
            for (int x = Math.max(cx0, b.minX()); x <= Math.min(cx1, b.maxX()); x++) {
                for (int z = Math.max(cz0, b.minZ()); z <= Math.min(cz1, b.maxZ()); z++) {
                    int high = fillLimit(s, b, x, z);
                    for (int y = b.minY(); y <= high; y++) {
                        if (v.covers(x, y, z)
                                || s.shaftAir.contains(BlockPos.asLong(x, y, z))
                                || inside(others, x, y, z)) {
                            continue;
                        }
                        fillRock(chunk, pos, s, pal, x, y, z);
                    }
                }
            }
        }
    }

    /**
     * Tests the cave edge height itself. It is not open when a box range in this column covers it
     * or when it is shaft air.
     */
    private static boolean openCave(IslandShape s, int x, int y, int z, int[] lo, int[] hi, int nb) {
        for (int k = 0; k < nb; k++) {
            if (y >= lo[k] && y <= hi[k]) {
                return false;
            }
        }
        return !s.shaftAir.contains(BlockPos.asLong(x, y, z));
    }

    /**
     * Returns otherwise when the list is empty or the unit roll is not below chance. Otherwise a
     * second hash, 512 above the salt, chooses the entry. Example: with chance 0.25, a roll of 0.1
     * picks from the list and a roll of 0.25 does not. The >>> 33 leaves 31 bits, so the index is
     * never negative.
     */
    private static BlockState cover(IslandShape s, BlockState[] list, float chance, int x, int y, int z,
                                    BlockState otherwise, int salt) {
        if (list.length == 0
                || s.noise.unit(x, y + salt, z) >= chance) {
            return otherwise;
        }
        return list[(int) ((s.noise.hash(x, y + salt + 512, z) >>> 33) % list.length)];
    }

    /**
     * Without art the whole box height is filled. With art, filling stops at the island top in
     * that column. A column outside the island gets minY - 1, which makes the caller's loop empty.
     * Example: a box spanning 60 to 80 over a column with top 72 fills 60 to 72.
     */
    private static int fillLimit(IslandShape s, BoundingBox b, int x, int z) {
        if (s.art == null) {
            return b.maxY();
        }
        int i = s.index(x, z);
        return i >= 0 && s.top[i] != IslandShape.NONE ? Math.min(b.maxY(), s.top[i]) : b.minY() - 1;
    }

    /**
     * Art is stored per chunk key, so only this chunk's entries are visited. Each entry goes only
     * into air outside other structures' boxes.
     */
    private static void writeArt(IslandShape s, ChunkAccess chunk, ChunkPos cp, List<BoundingBox> others) {
        Long2ObjectOpenHashMap<BlockState> blocks = s.artByChunk.get(cp.toLong());
        if (blocks == null) {
            return;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Long2ObjectMap.Entry<BlockState> e : blocks.long2ObjectEntrySet()) {
            long key = e.getLongKey();
            pos.set(BlockPos.getX(key), BlockPos.getY(key), BlockPos.getZ(key));
            if (chunk.getBlockState(pos).isAir()
                    && !inside(others, pos.getX(), pos.getY(), pos.getZ())) {
                chunk.setBlockState(pos, e.getValue(), false);
            }
        }
    }

    /**
     * Only air is filled. The body rock is chosen by a position hash.
     */
    private static void fillRock(ChunkAccess chunk, BlockPos.MutableBlockPos pos,
            IslandShape s, Palette.Resolved pal, int x, int y, int z) {
        pos.set(x, y, z);
        if (!chunk.getBlockState(pos).isAir()) {
            return;
        }
        // A falling block chosen from the body list is replaced by the stable block, so fills
        // never fall.
        BlockState rock = pal.body[(int) (s.noise.hash(x, y, z) >>> 33) % pal.body.length];
        chunk.setBlockState(pos, rock.getBlock() instanceof FallingBlock ? pal.stable : rock, false);
    }

    private static void decorate(IslandShape s, WorldGenLevel level, ChunkAccess chunk,
                                 BlockPos.MutableBlockPos pos, int x, int top, int z, int[] lo, int[] hi, int nb) {
        // Decoration goes one block above the top. A box range covering that height in this column
        // leaves the column bare.
        int y = top + 1;
        for (int k = 0; k < nb; k++) {
            if (y >= lo[k] && y <= hi[k]) {
                return;
            }
        }
        // Art at y + 1 also blocks decoration, because a double plant's upper half would go there.
        if (s.shaftAir.contains(BlockPos.asLong(x, y, z)) || s.artAt(BlockPos.asLong(x, y, z)) != null
                || s.artAt(BlockPos.asLong(x, y + 1, z)) != null) {
            return;
        }
        long hash = s.noise.hash(x ^ 0x5DEECE66, y, z ^ 0x2545F491);
        BlockState plant = null;
        if (s.art != null) {
            // Art cover entries are tried in order, with offsets shifted by their index k. The
            // first entry whose noise passes its threshold and whose density roll passes wins. The
            // palette decoration chance applies only when no entry wins.
            int k = 0;
            for (IslandStyle.Resolved.RCover c : s.art.cover) {
                k++;
                if (s.noise.noise(x + k * 97, z - k * 61, c.scale()) > c.threshold()
                        && s.noise.unit(x + k * 13, y, z - k * 29) < c.density()) {
                    plant = c.block();
                    break;
                }
            }
        }
        if (plant == null) {
            // The low 24 bits of the hash give a fraction in [0, 1). Example: with chance 0.1 and
            // low bits 0x100000 the fraction is 0.0625, so a decoration is placed.
            if (s.decorationChance <= 0 || (hash & 0xFFFFFF) / (double) 0x1000000 >= s.decorationChance) {
                return;
            }
            plant = s.decorations[(int) (hash >>> 33) % s.decorations.length];
        }
        // The plant needs a full block under it.
        pos.set(x, top, z);
        if (!chunk.getBlockState(pos).isCollisionShapeFullBlock(chunk, pos)) {
            return;
        }
        pos.set(x, y, z);
        // Only into a free slot.
        if (!chunk.getBlockState(pos).isAir()) {
            return;
        }
        // Only plants that can survive on this spot.
        if (!plant.canSurvive(level, pos)) {
            return;
        }
        chunk.setBlockState(pos, plant, false);
        if (plant.getBlock() instanceof DoublePlantBlock) {
            // Without room for the upper half, the lower one goes again.
            pos.set(x, y + 1, z);
            // The upper half also may not go into one of the structure's own boxes. Without this,
            // a lone lower half would be left behind.
            if (!chunk.getBlockState(pos).isAir() || s.insideBox(x, y + 1, z)) {
                pos.set(x, y, z);
                chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
            } else {
                chunk.setBlockState(pos, plant.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER), false);
            }
        }
    }

    /** Everything per column that pick needs, computed once instead of per block. */
    record Column(int x, int z, int top, int bottom, boolean steep, int soil, int strataShift) {

        static Column of(IslandShape s, int x, int z, int top, int bottom) {
            Palette.Resolved pal = s.palette;
            IslandStyle.Resolved art = s.art;
            int i = s.index(x, z);
            // A column is steep only with art, a steep array and a steep value of at least 3.
            boolean steep = art != null && s.steep != null && i >= 0 && s.steep[i] >= 3;
            int soil = pal.topDepth + pal.fillerDepth;
            // soil is how deep top and filler reach from the column top. With art and a filler
            // layer it varies by a rounded noise offset; for example, noise 0.5 adds round(0.8) =
            // 1.
            if (art != null && pal.fillerDepth > 0) {
                // The soil depth varies with noise.
                soil += (int) Math.round(1.6 * s.noise.noise(x, z, 5.0));
            }
            // The strata shift is a rounded noise offset per column, which tilts the bands from
            // column to column. It is 0 without art strata.
            int strataShift = art != null && art.strata.length > 0
                    ? (int) Math.round(2.5 * s.noise.noise(x, z, 17.0)) : 0;
            return new Column(x, z, top, bottom, steep, soil, strataShift);
        }
    }

    /**
     * Layers are chosen from the top down. Example: with topDepth 1, fillerDepth 3 and top 80, y
     * 80 is top, y 79 to 77 are filler (more or fewer with the art soil offset), and lower heights
     * are under, accent or body.
     */
    static BlockState pick(IslandShape s, Column c, int y) {
        Palette.Resolved pal = s.palette;
        int fromTop = c.top - y;
        long hash = s.noise.hash(c.x, y, c.z);
        int r = (int) (hash >>> 33);
        IslandStyle.Resolved art = s.art;
        // The test uses the plain topDepth + fillerDepth, not the noise-varied soil depth.
        if (fromTop < pal.topDepth + pal.fillerDepth && c.steep) {
            // Steep columns get cliff blocks instead of the top and filler layers.
            return art.cliff.length > 0 ? art.cliff[r % art.cliff.length] : body(s, art, c, y, r);
        }
        if (fromTop < pal.topDepth) {
            if (art != null) {
                // The first patch whose noise at this column exceeds its threshold replaces the
                // top layer here. Deeper layers are unaffected.
                for (IslandStyle.Resolved.RPatch p : art.patches) {
                    if (s.noise.noise(c.x, c.z, p.scale()) > p.threshold()) {
                        return p.block();
                    }
                }
            }
            return pal.top[r % pal.top.length];
        }
        // Filler runs from below the top layer down to the column's soil depth.
        if (fromTop < c.soil) {
            return pal.filler[r % pal.filler.length];
        }
        // under counts up from the body bottom. It only applies below the soil, since the checks
        // above return first.
        if (y - c.bottom < pal.underDepth) {
            return pal.under[r % pal.under.length];
        }
        // Accents come from the low 24 bits of the same hash as a fraction in [0, 1), compared
        // with the accent chance.
        if (pal.accentChance > 0 && ((hash & 0xFFFFFF) / (double) 0x1000000) < pal.accentChance) {
            return pal.accents[r % pal.accents.length];
        }
        return art != null ? body(s, art, c, y, r) : pal.body[r % pal.body.length];
    }

    private static BlockState body(IslandShape s, IslandStyle.Resolved art, Column c, int y, int r) {
        if (art.strata.length == 0) {
            return s.palette.body[r % s.palette.body.length];
        }
        // The band index uses floorDiv so negative heights still band evenly. Example:
        // strataHeight 4, y 70 and shift 1 give band 17, and y -5 with shift 0 gives band -2. The
        // hash ignores x and z, so one band is the same block in every column.
        int band = Math.floorDiv(y + c.strataShift, art.strataHeight);
        return art.strata[(int) ((s.noise.hash(band, 901, 17) >>> 33) % art.strata.length)];
    }
}
