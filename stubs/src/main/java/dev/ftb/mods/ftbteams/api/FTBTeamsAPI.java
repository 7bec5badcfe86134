// Stand-in for FTB Teams' API entry point: teams read from the "ftbteams" part of mods.json.
package dev.ftb.mods.ftbteams.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.WorldState;

/**
 * Team ids here are name-based UUIDs of the team name's UTF-8 bytes, so one name always gives one
 * id, whereas FTB Teams gives each team its own stored id. A player's team is the first key of the
 * teams object whose member array holds the player's profile name. A name not listed there still
 * gives a team, just with no members.
 */
public final class FTBTeamsAPI {
    public static final String MOD_ID = "ftbteams";
    private static final API INSTANCE = new Impl();

    private FTBTeamsAPI() {
    }

    public static API api() {
        return INSTANCE;
    }

    public static UUID teamId(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    /** A team with this name; members come from mods.json when the team is listed there. */
    public static Team team(MinecraftServer server, String name) {
        Set<String> members = new LinkedHashSet<>();
        JsonElement listed = server == null ? null : teams(server).get(name);
        if (listed != null && listed.isJsonArray()) {
            for (JsonElement m : listed.getAsJsonArray()) {
                members.add(m.getAsString());
            }
        }
        return new NamedTeam(name, Set.copyOf(members));
    }

    private static JsonObject teams(MinecraftServer server) {
        JsonObject section = WorldState.section(server, MOD_ID);
        return section.has("teams") && section.get("teams").isJsonObject() ? section.getAsJsonObject("teams") : new JsonObject();
    }

    public interface API {
        boolean isManagerLoaded();

        TeamManager getManager();
    }

    private record NamedTeam(String name, Set<String> members) implements Team {
        @Override
        public UUID getId() {
            return teamId(name);
        }

        @Override
        public String getShortName() {
            return name;
        }

        @Override
        public Set<String> getMembers() {
            return members;
        }
    }

    private static final class Impl implements API, TeamManager {
        @Override
        public boolean isManagerLoaded() {
            return WorldState.server() != null && ModList.get().isLoaded(MOD_ID);
        }

        @Override
        public TeamManager getManager() {
            return this;
        }

        @Override
        public Optional<Team> getTeamForPlayer(ServerPlayer player) {
            MinecraftServer server = player.server;
            if (server == null || !ModList.get().isLoaded(MOD_ID)) {
                return Optional.empty();
            }
            String name = player.getGameProfile().getName();
            for (Map.Entry<String, JsonElement> e : teams(server).entrySet()) {
                if (e.getValue().isJsonArray()) {
                    for (JsonElement m : e.getValue().getAsJsonArray()) {
                        if (m.getAsString().equals(name)) {
                            return Optional.of(team(server, e.getKey()));
                        }
                    }
                }
            }
            return Optional.empty();
        }

        @Override
        public Optional<Team> getTeamByID(UUID id) {
            MinecraftServer server = WorldState.server();
            if (server == null || !isManagerLoaded()) {
                return Optional.empty();
            }
            for (String name : teams(server).keySet()) {
                if (teamId(name).equals(id)) {
                    return Optional.of(team(server, name));
                }
            }
            return Optional.empty();
        }
    }
}
