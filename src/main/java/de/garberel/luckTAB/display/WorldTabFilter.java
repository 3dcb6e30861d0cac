package de.garberel.luckTAB.display;

import de.garberel.luckTAB.LuckTAB;
import de.garberel.luckTAB.util.Vanish;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Hides players from the tab list that are in another world than the viewer.
 *
 * <p>This works by hiding the player entity via {@link Player#hidePlayer} /
 * {@link Player#showPlayer}. Vanished players are never hidden by this filter.
 */
public final class WorldTabFilter {

    private final LuckTAB plugin;

    /**
     * Who is currently hidden from whom by this filter, so that every hide can be undone
     * exactly once.
     */
    private final Map<UUID, Set<UUID>> hidden = new ConcurrentHashMap<>();

    public WorldTabFilter(LuckTAB plugin) {
        this.plugin = plugin;
    }

    private boolean enabled() {
        // Off by default. When off, apply computes no hides, so every recorded hide is undone on
        // the next sync.
        return plugin.getConfig().getBoolean("tab-list.show-only-same-world", false);
    }

    /** Re-evaluates every pair of online players. */
    public void syncAll() {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            sync(viewer);
        }
    }

    /**
     * Recomputes visibility between {@code player} and every other online player,
     * in both directions.
     */
    public void sync(Player player) {
        for (Player other : Bukkit.getOnlinePlayers()) {
            // A player is never compared with themselves.
            if (other.equals(player)) continue;
            apply(player, other);
            // Both directions are needed, because hiding is per viewer. Each call runs on that
            // viewer's own scheduler.
            apply(other, player);
        }
    }

    /** Releases a leaving player from everything that referenced them. */
    public void forget(Player player) {
        hidden.remove(player.getUniqueId());
        // The leaving player is dropped as viewer and as target. Each viewer that still hides them
        // shows them again, because the server keeps that hide for a later rejoin.
        hidden.forEach((uuid, set) -> {
            Player viewer = Bukkit.getPlayer(uuid);
            if (set.remove(player.getUniqueId()) && viewer != null) {
                plugin.scheduler().runAtEntity(viewer, () -> viewer.showPlayer(plugin, player));
            }
        });
    }

    private void apply(Player viewer, Player target) {
        // Runs on the viewer's entity scheduler; either player may have left by then.
        plugin.scheduler().runAtEntity(viewer, () -> {
            if (!viewer.isOnline() || !target.isOnline()) return;

            // A vanished target is left to the vanish handling, so this filter never hides it.
            boolean shouldHide = enabled()
                    && !viewer.getWorld().equals(target.getWorld())
                    && !Vanish.isVanished(target);

            Set<UUID> current = hidden.computeIfAbsent(viewer.getUniqueId(),
                    key -> ConcurrentHashMap.newKeySet());

            // The set keeps hide and show calls balanced.
            if (shouldHide && current.add(target.getUniqueId())) {
                // add returns false if the target was already hidden, so hidePlayer runs once per
                // hide and each showPlayer matches one hide.
                viewer.hidePlayer(plugin, target);
            } else if (!shouldHide && current.remove(target.getUniqueId())) {
                viewer.showPlayer(plugin, target);
            }
        });
    }

    /** Re-evaluates every pair this filter currently hides. */
    public void release() {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // Copies the set because the scheduled apply calls may change it. Viewers with no
            // record get an empty set.
            Set<UUID> mine = new HashSet<>(hidden.getOrDefault(viewer.getUniqueId(), Set.of()));
            for (UUID uuid : mine) {
                Player target = Bukkit.getPlayer(uuid);
                // Targets that are offline stay in the set until forget removes them.
                if (target != null) apply(viewer, target);
            }
        }
    }
}
