// Stand-in for FTB Teams' TeamManager: finds teams by player or id.
package dev.ftb.mods.ftbteams.api;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public interface TeamManager {
    Optional<Team> getTeamForPlayer(ServerPlayer player);

    Optional<Team> getTeamByID(UUID id);
}
