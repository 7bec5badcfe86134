// Stand-in for Minecraft's Level: a dimension's world, with the keys of the three dimensions.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public abstract ResourceKey<Level> dimension();

    /**
     * Always false here; the game's Level reports whether it is the client's copy.
     */
    public boolean isClientSide() {
        return false;
    }

    public abstract boolean setBlock(BlockPos pos, BlockState state, int flags);

    public abstract Holder<Biome> getBiome(BlockPos pos);

    public abstract LevelChunk getChunkAt(BlockPos pos);

    /**
     * Does nothing here.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }
}
