// Stand-in for Minecraft's LevelReader: block, height and chunk reads of a world.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter, LevelHeightAccessor {
    /** The first free y above the column's top block for this heightmap (the build floor when empty). */
    int getHeight(Heightmap.Types type, int x, int z);

    ChunkAccess getChunk(int chunkX, int chunkZ);

    RegistryAccess registryAccess();

    default boolean isLoaded(BlockPos pos) {
        return true;
    }
}
