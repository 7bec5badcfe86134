// Stand-in for arcadia_spawn's LobbyManager: the lobby locations, read from the "arcadia_spawn" part of mods.json.
package com.velvinex.spawn.lobby;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velvinex.spawn.SpawnMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.WorldState;

public final class LobbyManager {
    private LobbyManager() {
    }

    public static List<LobbyLocation> getLocations() {
        MinecraftServer server = SpawnMod.getServer();
        return server == null ? List.of() : getLocations(server);
    }

    public static List<LobbyLocation> getLocations(MinecraftServer server) {
        JsonObject section = WorldState.section(server, SpawnMod.MOD_ID);
        List<LobbyLocation> out = new ArrayList<>();
        if (!section.has("lobby")) {
            return List.copyOf(out);
        }
        for (JsonElement e : section.getAsJsonArray("lobby")) {
            JsonObject o = e.getAsJsonObject();
            String dim = o.has("dimension") ? o.get("dimension").getAsString() : "minecraft:overworld";
            out.add(new LobbyLocation(
                    ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dim)),
                    o.get("x").getAsDouble(),
                    o.get("y").getAsDouble(),
                    o.get("z").getAsDouble(),
                    o.has("yaw") ? o.get("yaw").getAsFloat() : 0F,
                    o.has("pitch") ? o.get("pitch").getAsFloat() : 0F));
        }
        return List.copyOf(out);
    }
}
