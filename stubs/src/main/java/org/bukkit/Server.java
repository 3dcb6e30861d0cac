// Stand-in for the Bukkit API's org.bukkit.Server (only the members LuckTAB, bStats and the tests call, with Paper's TPS methods and Folia's schedulers).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    boolean getOnlineMode();

    int getMaxPlayers();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    World getWorld(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** Paper and Folia: the scheduler of tasks that belong to no region. */
    GlobalRegionScheduler getGlobalRegionScheduler();

    /** Paper and Folia: the scheduler of tasks off the tick threads. */
    AsyncScheduler getAsyncScheduler();

    ScoreboardManager getScoreboardManager();

    PluginCommand getPluginCommand(String name);

    CommandSender getConsoleSender();

    Logger getLogger();

    File getUpdateFolderFile();

    String getResourcePack();

    /** Paper: the average TPS over the last 1, 5 and 15 minutes. */
    double[] getTPS();

    /** Paper: the average tick duration in milliseconds. */
    double getAverageTickTime();
}
