// Stand-in for Minecraft's ServerChunkCache: a level's chunks, generated on demand (starts first, then blocks,
// biomes and structure pieces once the starts of every chunk within reach are made).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;
    /**
     * Chunks are never removed from this map, unlike the game's cache, which unloads chunks nobody
     * needs.
     */
    private final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState, ChunkGeneratorStructureState generatorState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.generatorState = generatorState;
        this.chunkMap = new ChunkMap(level);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    /** The chunk as it stands, created empty (nothing generated) when absent. */
    public LevelChunk holder(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(level, new ChunkPos(x, z)));
    }

    public LevelChunk getChunkNow(int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        return chunk != null && chunk.full ? chunk : null;
    }

    public Collection<LevelChunk> chunks() {
        return chunks.values();
    }

    /** The chunk with its structure starts made. */
    public LevelChunk getChunkWithStarts(int x, int z) {
        LevelChunk chunk = holder(x, z);
        if (!chunk.startsDone) {
            chunk.startsDone = true;
            generator.createStructures(level.registryAccess(), generatorState, level.structureManager(), chunk,
                    level.getStructureManager());
        }
        return chunk;
    }

    /** The chunk fully generated. */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = holder(x, z);
        if (chunk.full) return chunk;
        for (int dx = -StructureManager.REACH; dx <= StructureManager.REACH; dx++) {
            for (int dz = -StructureManager.REACH; dz <= StructureManager.REACH; dz++) {
                getChunkWithStarts(x + dx, z + dz);
            }
        }
        chunk.full = true;
        // No terrain noise, surface, carving or lighting step runs here before decoration, unlike
        // the game's chain of chunk statuses.
        chunk.fillBiomesFromNoise(generator.getBiomeSource(), randomState.sampler());
        generator.applyBiomeDecoration(new WorldGenRegion(level, chunk.getPos()), chunk, level.structureManager());
        return chunk;
    }
}
