// Stand-in for Minecraft's ChunkMap: which players see a chunk, and biome resends to them.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

import java.util.ArrayList;
import java.util.List;

public class ChunkMap {
    /** Players see chunks within this many chunks of their own. */
    public static final int VIEW_DISTANCE = 8;

    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (new ChunkPos(p.blockPosition()).getChessboardDistance(pos) <= VIEW_DISTANCE) out.add(p);
        }
        return out;
    }

    /** The stand-in has no clients to send biomes to. */
    public void resendBiomesForChunks(List<ChunkAccess> chunks) {
    }

}
