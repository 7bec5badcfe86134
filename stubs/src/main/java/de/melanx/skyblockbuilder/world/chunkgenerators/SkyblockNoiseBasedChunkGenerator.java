// Stand-in for SkyblockBuilder's SkyblockNoiseBasedChunkGenerator: a void world that keeps its parent noise
// generator's heights and biomes for structures, and asks a ResourceList which structures may generate.
package de.melanx.skyblockbuilder.world.chunkgenerators;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.moddingx.libx.util.data.ResourceList;

import java.util.Arrays;
import java.util.Set;

public class SkyblockNoiseBasedChunkGenerator extends ChunkGenerator {
    protected final NoiseBasedChunkGenerator parent;
    public final ResourceKey<Level> dimension;
    private final ResourceList structures;

    public SkyblockNoiseBasedChunkGenerator(NoiseBasedChunkGenerator parent, ResourceKey<Level> dimension, ResourceList structures) {
        super(parent.getBiomeSource());
        this.parent = parent;
        this.dimension = dimension;
        this.structures = structures;
    }

    @Override
    public int getSeaLevel() {
        return parent.getSeaLevel();
    }

    /** Structures stand where the parent's terrain would be. */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return parent.getBaseHeight(x, z, type, level, randomState);
    }

    /** The column of a void world: air all the way. */
    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        BlockState[] column = new BlockState[level.getHeight()];
        Arrays.fill(column, Blocks.AIR.defaultBlockState());
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }

    @Override
    protected boolean allowsStructure(Holder<Structure> structure) {
        return structure.unwrapKey().map(k -> structures.test(k.location())).orElse(false);
    }

    /** Only structures are placed; a dimension whose biome source has no biomes gets nothing. */
    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        Set<Holder<Biome>> biomes = getBiomeSource().possibleBiomes();
        if (biomes.isEmpty()) return;
        super.applyBiomeDecoration(level, chunk, structureManager);
    }
}
