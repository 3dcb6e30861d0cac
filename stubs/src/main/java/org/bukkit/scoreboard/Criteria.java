// Stand-in for the Bukkit API's org.bukkit.scoreboard.Criteria (the two criteria LuckTAB uses).
package org.bukkit.scoreboard;

import standin.StandInCriteria;

public interface Criteria {
    Criteria DUMMY = new StandInCriteria("dummy");
    Criteria HEALTH = new StandInCriteria("health");

    String getName();
}
