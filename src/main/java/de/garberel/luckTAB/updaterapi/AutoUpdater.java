package de.garberel.luckTAB.updaterapi;

import de.garberel.luckTAB.updaterapi.internal.Downloader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Silent download updates: fetches the best version via an {@link UpdaterAPI}, downloads its jar
 * (see {@link Downloader}) and stages it into the server's update folder so that it replaces the
 * plugin jar on the <em>next</em> restart. This means these updates are not instant.
 *
 * <p>Thread-safe: a concurrent download is rejected, and no download is performed again when the
 * same version (verified by hash) is already staged. All blocking work happens on the caller's
 * thread - wrap it in an executor; {@link #checkAndStage} is the one-call convenience for
 * background tasks.
 */
public final class AutoUpdater {

    // region api
    public enum Status {
        /**
         * Nothing in this class returns DISABLED. logResult treats it like UP_TO_DATE.
         */
        DISABLED, UP_TO_DATE, ALREADY_STAGED, STAGED, FAILED
    }

    /**
     * Outcome of a staging run. {@code detail} carries the staged file path (STAGED/ALREADY_STAGED)
     * or the error message (FAILED, possibly {@code String.valueOf(cause)} aka the error as a string).
     *
     * @param status  what happened, see {@link #stage}
     * @param version version that was staged (or is up to date), may be {@code null} on FAILED
     * @param detail  staged path or error message, {@code null} when UP_TO_DATE
     */
    public record Result(Status status, String version, String detail) {
    }
    // endregion

    private final UpdaterAPI api;
    private final String userAgent;
    /**
     * Guards only this instance. A second AutoUpdater can download at the same time.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public AutoUpdater(UpdaterAPI api, String userAgent) {
        this.api = api;
        this.userAgent = userAgent;
    }

    // region public methods

    /**
     * Downloads and stages the given version.
     *
     * <p>The staged jar is named like {@code ownJar}, so it replaces it on the next server start.
     *
     * @param version     version to stage, usually the {@code best()} of a check
     * @param ownJar      the plugin's own jar ({@link java.io.File} of the JavaPlugin), e.g. the jarFile()
     * @param updateFolder directory to stage into (e.g. {@link org.bukkit.Bukkit#getUpdateFolderFile()})
     * @return the outcome - never {@code null}
     */
    public Result stage(UpdateVersion version, File ownJar, File updateFolder) {
        // A concurrent call is rejected at once instead of waiting, and it reports FAILED with no
        // version.
        if (!running.compareAndSet(false, true))
            return new Result(Status.FAILED, null, "a download is already in progress");
        try {
            return doStage(version, ownJar, updateFolder);
        } finally {
            // Cleared in finally so an Error escaping doStage cannot block all later downloads.
            running.set(false);
        }
    }

    /**
     * One-call convenience: checks the providers and stages the best version if it is newer.
     * Blocking - intended for a background (async) task.
     */
    public Result checkAndStage(File ownJar, File updateFolder) {
        UpdaterAPI.UpdateCheckResult check = api.checkForUpdates();
        // No provider answered at all, which is reported as FAILED rather than UP_TO_DATE.
        if (!check.found()) return new Result(Status.FAILED, null, "no version information available");
        if (!check.updateAvailable()) return new Result(Status.UP_TO_DATE, check.currentVersion(), null);
        return stage(check.best(), ownJar, updateFolder);
    }

    // endregion

    // region main logic

    private Result doStage(UpdateVersion version, File ownJar, File updateFolder) {
        if (version == null)
            return new Result(Status.FAILED, null, "no version information available (run the check first)");
        // The own jar must exist as a regular file, because its name becomes the staged file name.
        if (ownJar == null || !ownJar.isFile())
            return new Result(Status.FAILED, version.versionNumber(), "could not locate this plugin's own jar file");

        try {
            // Both sides are normalized absolute paths, so "plugins/./" still matches the plugins
            // folder.
            Path folder = updateFolder.toPath().toAbsolutePath().normalize();

            // Refuse to stage into the plugins folder itself: the staged jar would replace the running one
            Path jarLocation = ownJar.getAbsoluteFile().toPath().normalize();
            Path plugins = jarLocation.getParent();
            // The parent is null only for a jar at a filesystem root. In that case the check is
            // skipped.
            if (plugins != null && folder.equals(plugins))
                return new Result(Status.FAILED, version.versionNumber(),
                        "the update folder resolves to the plugins folder itself - "
                                + "check settings.update-folder in bukkit.yml; refusing to overwrite the running jar");

            Files.createDirectories(folder);
            // The staged file takes the running jar's name, not version.fileName(), so the server
            // swaps it in by name on restart.
            Path staged = folder.resolve(ownJar.getName());

            // A previous run may already have staged this version - nothing to download again
            if (Files.exists(staged) && version.hasHash()
                    && version.hash().equalsIgnoreCase(Downloader.hashOf(staged, version.hashAlgorithm())))
                return new Result(Status.ALREADY_STAGED, version.versionNumber(), staged.toAbsolutePath().toString());

            // The download goes to a ".part" file first so a half-written jar never sits under the
            // staged name. Without a hash, an existing staged file is never trusted and is fetched
            // again.
            Path partial = folder.resolve(ownJar.getName() + ".part");
            // Removes a leftover from an earlier run that died mid-download.
            Files.deleteIfExists(partial);
            try {
                // A failed outcome returns its detail. Thrown exceptions fall through to the catch
                // below.
                Downloader.Outcome outcome = Downloader.download(version, partial, userAgent);
                if (!outcome.success())
                    return new Result(Status.FAILED, version.versionNumber(), outcome.detail());

                // Overwrites an older staged jar, or one whose hash did not match.
                Files.move(partial, staged, StandardCopyOption.REPLACE_EXISTING);
                return new Result(Status.STAGED, version.versionNumber(), staged.toAbsolutePath().toString());
            } finally {
                Files.deleteIfExists(partial); // no-op when moved, removes a leftover from a failed download otherwise
            }
        } catch (Exception exception) {
            // String.valueOf includes the exception class, so the detail stays useful when the
            // message is null.
            return new Result(Status.FAILED, version.versionNumber(), String.valueOf(exception));
        }
    }

    // endregion

    // region utilities

    /**
     * Logs a ready-made message for the given result: a prominent restart notice for
     * {@link Status#STAGED}, the reason for {@link Status#FAILED}, an "already waiting"
     * note for {@link Status#ALREADY_STAGED}, and nothing for {@link Status#UP_TO_DATE}
     * / {@link Status#DISABLED}.
     *
     * @param result       the result to report
     * @param logger       the plugin logger
     * @param pluginDisplayName e.g. {@code "LuckTAB"}
     */
    public void logResult(Result result, Logger logger, String pluginDisplayName) {
        switch (result.status()) {
            case STAGED -> {
                logger.warning("=====================================");
                logger.warning("Downloaded " + pluginDisplayName + " " + result.version() + ".");
                logger.warning("It will be installed on the next server restart.");
                logger.warning("=====================================");
            }
            case ALREADY_STAGED -> logger.info(pluginDisplayName + " " + result.version()
                    + " is already waiting in the update folder - restart to apply it.");
            case FAILED -> logger.log(Level.WARNING, "Auto-update failed: " + result.detail());
            default -> {
                // DISABLED / UP_TO_DATE: nothing to report
            }
        }
    }

    // endregion
}
