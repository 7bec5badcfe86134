// Stand-in for SkyblockBuilder's SkyblockSavedData: the teams, read from the "skyblockbuilder" part of mods.json.
package de.melanx.skyblockbuilder.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.melanx.skyblockbuilder.config.common.TemplatesConfig;
import de.melanx.skyblockbuilder.util.WorldUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.WorldState;

public class SkyblockSavedData {
    public static final String SPAWN_TEAM_NAME = "spawn";

    private final List<Team> teams;
    private final Team spawn;

    private SkyblockSavedData(List<Team> teams, Team spawn) {
        this.teams = teams;
        this.spawn = spawn;
    }

    public static SkyblockSavedData get(Level level) {
        JsonObject root = WorldState.get(((ServerLevel) level).getServer());
        JsonElement section = root.get("skyblockbuilder");
        return parse(section != null && section.isJsonObject() ? section.getAsJsonObject() : new JsonObject());
    }

    static SkyblockSavedData parse(JsonObject json) {
        String spawnName = json.has("spawn_team") ? json.get("spawn_team").getAsString() : null;
        List<Team> teams = new ArrayList<>();
        Team spawn = null;
        JsonObject teamsJson = json.has("teams") ? json.getAsJsonObject("teams") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : teamsJson.entrySet()) {
            String name = e.getKey();
            JsonObject t = e.getValue().getAsJsonObject();
            boolean isSpawn = (t.has("spawn") && t.get("spawn").getAsBoolean()) || name.equals(spawnName);
            Set<String> members = new LinkedHashSet<>();
            if (t.has("members")) {
                for (JsonElement m : t.getAsJsonArray("members")) {
                    members.add(m.getAsString());
                }
            }
            Set<TemplatesConfig.Spawn> spawns = new LinkedHashSet<>();
            if (t.has("spawns")) {
                for (JsonElement s : t.getAsJsonArray("spawns")) {
                    spawns.add(parseSpawn(s.getAsJsonObject()));
                }
            }
            Team team = new Team(name, isSpawn, members, spawns);
            teams.add(team);
            if (isSpawn && spawn == null) {
                spawn = team;
            }
        }
        if (spawn == null) {
            spawn = new Team(SPAWN_TEAM_NAME, true, Set.of(), Set.of());
            teams.add(spawn);
        }
        return new SkyblockSavedData(Collections.unmodifiableList(teams), spawn);
    }

    private static TemplatesConfig.Spawn parseSpawn(JsonObject s) {
        JsonArray pos = s.getAsJsonArray("pos");
        BlockPos blockPos = new BlockPos(pos.get(0).getAsInt(), pos.get(1).getAsInt(), pos.get(2).getAsInt());
        WorldUtil.Directions direction = s.has("direction")
                ? WorldUtil.Directions.parse(s.get("direction").getAsString())
                : WorldUtil.Directions.SOUTH;
        return new TemplatesConfig.Spawn(blockPos, direction);
    }

    public Team getSpawn() {
        return spawn;
    }

    public Team getTeamFromPlayer(Player player) {
        String name = player.getGameProfile().getName();
        for (Team team : teams) {
            if (team.hasPlayer(name)) {
                return team;
            }
        }
        return null;
    }

    public Team getTeam(String name) {
        for (Team team : teams) {
            if (team.getName().equals(name)) {
                return team;
            }
        }
        return null;
    }

}
