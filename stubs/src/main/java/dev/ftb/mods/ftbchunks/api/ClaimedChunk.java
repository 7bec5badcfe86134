// Stand-in for FTB Chunks' ClaimedChunk: one claimed chunk and the team that owns it.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public interface ClaimedChunk {
    ChunkDimPos getPos();

    ChunkTeamData getTeamData();
}
