// Stand-in for FTB Teams' Team: a team known by name, with an id derived from that name.
package dev.ftb.mods.ftbteams.api;

import java.util.Set;
import java.util.UUID;

public interface Team {
    UUID getId();

    String getShortName();

    /** Member player names. */
    Set<String> getMembers();
}
