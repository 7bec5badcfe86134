// Stand-in for FTB Chunks' ClaimedChunkManager: looks up the claim of a chunk.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public interface ClaimedChunkManager {
    /** The claim at this chunk, or null when unclaimed. */
    ClaimedChunk getChunk(ChunkDimPos pos);
}
