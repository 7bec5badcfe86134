// Stand-in for FTB Chunks' API entry point: claims read from the "ftbchunks" part of mods.json.
package dev.ftb.mods.ftbchunks.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.WorldState;

/**
 * Claims are found by scanning the claims array for the first entry whose dimension (overworld
 * when absent), x and z equal the asked chunk, and its owner is built by name through
 * FTBTeamsAPI.team; FTB Chunks itself keeps claims in its own saved data.
 */
public final class FTBChunksAPI {
    public static final String MOD_ID = "ftbchunks";
    private static final API INSTANCE = new Impl();

    private FTBChunksAPI() {
    }

    public static API api() {
        return INSTANCE;
    }

    public interface API {
        boolean isManagerLoaded();

        ClaimedChunkManager getManager();
    }

    private record Claim(ChunkDimPos getPos, Team team) implements ClaimedChunk, ChunkTeamData {
        @Override
        public ChunkTeamData getTeamData() {
            return this;
        }

        @Override
        public Team getTeam() {
            return team;
        }
    }

    private static final class Impl implements API, ClaimedChunkManager {
        @Override
        public boolean isManagerLoaded() {
            return WorldState.server() != null && ModList.get().isLoaded(MOD_ID);
        }

        @Override
        public ClaimedChunkManager getManager() {
            if (!isManagerLoaded()) {
                throw new IllegalStateException("FTB Chunks manager is not loaded");
            }
            return this;
        }

        @Override
        public ClaimedChunk getChunk(ChunkDimPos pos) {
            MinecraftServer server = WorldState.server();
            if (server == null) {
                return null;
            }
            JsonObject section = WorldState.section(server, MOD_ID);
            if (!section.has("claims")) {
                return null;
            }
            String dimension = pos.dimension().location().toString();
            for (JsonElement e : section.getAsJsonArray("claims")) {
                JsonObject c = e.getAsJsonObject();
                String dim = c.has("dimension") ? c.get("dimension").getAsString() : "minecraft:overworld";
                if (ResourceLocation.parse(dim).toString().equals(dimension) && c.get("x").getAsInt() == pos.x() && c.get("z").getAsInt() == pos.z()) {
                    return new Claim(pos, FTBTeamsAPI.team(server, c.get("team").getAsString()));
                }
            }
            return null;
        }
    }
}
