// Stand-in for the Bukkit API's org.bukkit.entity.Player (only the members LuckTAB calls, plus Purpur's isAfk).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends Entity {
    String getDisplayName();

    boolean isOnline();

    boolean isSneaking();

    int getPing();

    /** Purpur's AFK state. */
    boolean isAfk();

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    String getPlayerListName();

    void setPlayerListName(String name);

    void setPlayerListHeaderFooter(String header, String footer);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    boolean canSee(Player player);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);
}
