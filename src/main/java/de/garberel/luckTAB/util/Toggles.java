package de.garberel.luckTAB.util;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Players who opted out of the sidebar. Persisted in {@code toggles.yml}.
 */
public final class Toggles {

    private static final String FILE_NAME = "toggles.yml";
    private static final String KEY = "sidebar-hidden";

    private final Plugin plugin;
    private final File file;
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private volatile boolean dirty;

    public Toggles(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
    }

    /** Loads the persisted set. Missing file is fine — everyone starts visible. */
    public void load() {
        // Cleared first, so a reload drops players who are no longer listed in the file.
        hidden.clear();
        if (!file.exists()) {
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (String raw : config.getStringList(KEY)) {
            try {
                // A malformed entry is skipped on its own; the other entries still load.
                hidden.add(UUID.fromString(raw));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Ignoring malformed UUID in " + FILE_NAME + ": " + raw);
            }
        }
    }

    public boolean hidden(UUID uuid) {
        return hidden.contains(uuid);
    }

    /**
     * Flips visibility for a player.
     *
     * @return {@code true} if the sidebar is now visible for that player.
     */
    public boolean toggle(UUID uuid) {
        // remove returns true only if the player was hidden, which means they are now visible.
        // Otherwise they are added and become hidden.
        boolean nowVisible = hidden.remove(uuid);
        if (!nowVisible) {
            hidden.add(uuid);
        }
        dirty = true;
        return nowVisible;
    }

    /** Persists the set if it changed since the last save. */
    public void save() {
        if (!dirty) {
            return;
        }
        // Reset before writing, so a toggle during the write marks the set dirty again. A failed
        // save restores the flag in the catch below, so the next save retries.
        dirty = false;

        YamlConfiguration config = new YamlConfiguration();
        // Takes a snapshot of the concurrent set as it is at this moment.
        config.set(KEY, hidden.stream().map(UUID::toString).toList());
        try {
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                throw new IOException("Cannot create " + plugin.getDataFolder());
            }
            config.save(file);
        } catch (IOException exception) {
            dirty = true;
            plugin.getLogger().log(Level.WARNING, "Could not save " + FILE_NAME, exception);
        }
    }
}
