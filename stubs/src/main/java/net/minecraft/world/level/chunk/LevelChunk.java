// Stand-in for Minecraft's LevelChunk: a chunk of a server level; full once its features are placed.
package net.minecraft.world.level.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class LevelChunk extends ChunkAccess {
    private final ServerLevel level;
    /** Structure starts made for this chunk. */
    public boolean startsDone;
    /** Blocks, biomes and features generated. */
    public boolean full;

    public LevelChunk(ServerLevel level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }
}
