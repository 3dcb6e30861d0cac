// Stand-in for the Bukkit API's org.bukkit.scoreboard.RenderType.
package org.bukkit.scoreboard;

public enum RenderType {
    INTEGER, HEARTS
}
