// Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain heights and columns from the dimension's plain
// height function (stone under the surface, water up to sea level).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final NoiseGeneratorSettings settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, NoiseGeneratorSettings settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public NoiseGeneratorSettings settings() {
        return settings;
    }

    @Override
    public int getSeaLevel() {
        return settings.seaLevel();
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        int ground = settings.surface(randomState.sampler().seed(), x, z);
        boolean floor = type == Heightmap.Types.OCEAN_FLOOR || type == Heightmap.Types.OCEAN_FLOOR_WG;
        return floor ? ground : Math.max(ground, settings.seaLevel());
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        int ground = settings.surface(randomState.sampler().seed(), x, z);
        BlockState[] column = new BlockState[level.getHeight()];
        for (int i = 0; i < column.length; i++) {
            int y = level.getMinBuildHeight() + i;
            // The column is always stone and water whatever the settings, where Minecraft fills it
            // with the settings' default block and fluid, such as netherrack and lava in the
            // Nether.
            column[i] = y < ground ? Blocks.STONE.defaultBlockState()
                    : y < settings.seaLevel() ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
        }
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }
}
