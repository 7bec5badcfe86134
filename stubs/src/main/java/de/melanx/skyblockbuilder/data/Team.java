// Stand-in for SkyblockBuilder's Team: a named island team with members and spawn points.
package de.melanx.skyblockbuilder.data;

import de.melanx.skyblockbuilder.config.common.TemplatesConfig;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class Team {
    private final String name;
    private final boolean spawn;
    private final Set<String> members;
    private final Set<TemplatesConfig.Spawn> possibleSpawns;

    public Team(String name, boolean spawn, Set<String> members, Set<TemplatesConfig.Spawn> possibleSpawns) {
        this.name = name;
        this.spawn = spawn;
        this.members = Collections.unmodifiableSet(new LinkedHashSet<>(members));
        this.possibleSpawns = Collections.unmodifiableSet(new LinkedHashSet<>(possibleSpawns));
    }

    public String getName() {
        return name;
    }

    public boolean isSpawn() {
        return spawn;
    }

    /** Member player names. */
    public Set<String> getPlayers() {
        return members;
    }

    public boolean hasPlayer(String playerName) {
        return members.contains(playerName);
    }

    public Set<TemplatesConfig.Spawn> getPossibleSpawns() {
        return possibleSpawns;
    }

    @Override
    public String toString() {
        return "Team[" + name + "]";
    }
}
