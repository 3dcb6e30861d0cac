/*
 * Listens for sneak toggles and world changes to keep a player's nametag teams and display
 * current. On sneak, when scoreboards are active and nametags.hide-on-sneak is on, team assignment
 * reruns on the next tick. On world change, the player is refreshed at once and the world filter
 * is then synced.
 */
package de.garberel.luckTAB.listener;

import de.garberel.luckTAB.LuckTAB;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;

/**
 * Tag-visibility events. Re-assigns nametag teams on sneak (when hiding on
 * sneak is enabled) and refreshes the player on world change.
 */
public final class PlayerStateListener implements Listener {

    private final LuckTAB plugin;

    public PlayerStateListener(final LuckTAB plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onSneak(final PlayerToggleSneakEvent event) {
        if (!this.plugin.scoreboards() || !this.plugin.getConfig().getBoolean("nametags.hide-on-sneak", false)) {
            return;
        }
        final Player player = event.getPlayer();
        // Deferred to the next tick so reassignment runs after the event finishes, and skipped if
        // the player has left by then.
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            if (player.isOnline()) {
                this.plugin.teams().assignEverywhere(player);
            }
        });
    }

    @EventHandler
    public void onWorldChange(final PlayerChangedWorldEvent event) {
        this.plugin.refreshPlayer(event.getPlayer());
        this.plugin.worldFilter().sync(event.getPlayer());
    }
}
