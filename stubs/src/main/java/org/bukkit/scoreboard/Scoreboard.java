// Stand-in for the Bukkit API's org.bukkit.scoreboard.Scoreboard (only the members LuckTAB and the stand-in server call).
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, String displayName, RenderType renderType);

    Objective getObjective(String name);

    Objective getObjective(DisplaySlot slot);

    Team registerNewTeam(String name);

    Team getTeam(String name);

    Set<Team> getTeams();

    Team getEntryTeam(String entry);

    void resetScores(String entry);
}
