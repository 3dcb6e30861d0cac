package de.garberel.luckTAB.listener;

import de.garberel.luckTAB.LuckTAB;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Joins and quits. Join sends the OP update notice and runs the first full
 * refresh a few ticks later. Quit cleans per-player state and schedules
 * removing the player's scoreboard team entry.
 */
public final class PlayerConnectionListener implements Listener {

    /** Delay before the first join refresh. */
    private static final long JOIN_DELAY_TICKS = 5L;
    /** Delay before evicting a quitting player's scoreboard entry. */
    private static final long QUIT_DELAY_TICKS = 1L;

    private final LuckTAB plugin;

    public PlayerConnectionListener(final LuckTAB plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(final PlayerJoinEvent event) {
        final Player player = event.getPlayer();

        final String update = this.plugin.updateChecker().availableVersion();
        if (update != null && player.isOp()) {
            player.sendMessage(this.plugin.text().parse("&6[LuckTAB] &eNew version available: &f" + update));
            player.sendMessage(this.plugin.text().parse("&6[LuckTAB] &eDownload: &fhttps://modrinth.com/project/MzWKBKRk"));
        }

        this.plugin.worldFilter().sync(player);
        // Refresh a few ticks after joining, if the player is still online.
        this.plugin.scheduler().runAtEntityLater(player, () -> {
            if (player.isOnline()) {
                this.plugin.refreshPlayer(player);
            }
        }, JOIN_DELAY_TICKS);
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        final Player player = event.getPlayer();
        final String name = player.getName();
        this.plugin.forget(player.getUniqueId());
        this.plugin.worldFilter().forget(player);
        if (this.plugin.scoreboards()) {
            Bukkit.getScheduler().runTaskLater(this.plugin,
                    () -> this.plugin.teams().removeEntryEverywhere(name), QUIT_DELAY_TICKS);
        }
    }
}
