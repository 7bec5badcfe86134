// Stand-in for Minecraft's PlayerChunkSender: remembers the chunks to send to a player again.
package net.minecraft.server.network;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerChunkSender {
    private final Set<ChunkPos> pending = new LinkedHashSet<>();

    public void markChunkPendingToSend(LevelChunk chunk) {
        pending.add(chunk.getPos());
    }

    public Set<ChunkPos> pending() {
        return pending;
    }
}
