// Stand-in for the Bukkit API's org.bukkit.scoreboard.DisplaySlot (the slots LuckTAB uses).
package org.bukkit.scoreboard;

public enum DisplaySlot {
    BELOW_NAME, PLAYER_LIST, SIDEBAR
}
