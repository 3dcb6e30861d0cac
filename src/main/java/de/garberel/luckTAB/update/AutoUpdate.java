package de.garberel.luckTAB.update;

import de.garberel.luckTAB.LuckTAB;
import de.garberel.luckTAB.updaterapi.AutoUpdater;
import de.garberel.luckTAB.updaterapi.UpdaterAPI;
import de.garberel.luckTAB.updaterapi.provider.HangarProvider;
import de.garberel.luckTAB.updaterapi.provider.ModrinthProvider;

import java.util.Set;

import org.bukkit.Bukkit;

/**
 * Auto update on startup driven by {@link de.garberel.luckTAB.updaterapi.AutoUpdater}: Modrinth
 * and Hangar are both consulted and the highest version wins. New versions are downloaded into the
 * update folder and applied on the next restart.
 */
public final class AutoUpdate {

    private static final String MODRINTH_ID = "MzWKBKRk";

    private AutoUpdate() {
    }

    /** Launches an asynchronous update check; does nothing when {@code auto-update} is disabled. */
    public static void run(LuckTAB plugin) {
        // Auto update is opt-in: a missing key counts as disabled, so nothing is contacted unless
        // the config says true.
        if (!plugin.getConfig().getBoolean("auto-update", false)) return;

        String currentVersion = plugin.getDescription().getVersion();
        String userAgent = "ExampleDev/LuckTAB/" + currentVersion + " (https://plugins.example)";
        // Only an installed "-RELEASE" build is limited to releases; any other suffix, or none,
        // also accepts betas.
        Set<String> accepted = currentVersion.toUpperCase().endsWith("-RELEASE")
                ? Set.of("release") : Set.of("release", "beta");

        // Provider HTTP calls and jar file I/O all run in this task, off the server thread.
        plugin.scheduler().runAsync(() -> {
            try {
                // The game version is the part before the first dash, e.g. "1.21.1-R0.1-SNAPSHOT"
                // gives "1.21.1".
                UpdaterAPI api = UpdaterAPI.builder(currentVersion, userAgent)
                        .addProvider(new ModrinthProvider(MODRINTH_ID, userAgent))
                        .addProvider(new HangarProvider("ExampleDev", "LuckTAB", userAgent))
                        .minecraftVersion(Bukkit.getBukkitVersion().split("-")[0])
                        .acceptedTypes(accepted)
                        .logger(plugin.getLogger())
                        .build();
                AutoUpdater updater = new AutoUpdater(api, userAgent);
                AutoUpdater.Result result = updater.checkAndStage(plugin.jarFile(), Bukkit.getUpdateFolderFile());
                updater.logResult(result, plugin.getLogger(), "LuckTAB");
            } catch (RuntimeException exception) {
                // Exceptions are caught so the async task ends with a single warning line. Errors
                // are not caught.
                plugin.getLogger().warning("Auto update failed: " + exception.getMessage());
            }
        });
    }
}
