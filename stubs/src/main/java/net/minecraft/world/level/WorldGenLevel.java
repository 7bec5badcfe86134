// Stand-in for Minecraft's WorldGenLevel: a world as generation sees it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public interface WorldGenLevel extends LevelReader {
    ServerLevel getLevel();

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    long getSeed();
}
