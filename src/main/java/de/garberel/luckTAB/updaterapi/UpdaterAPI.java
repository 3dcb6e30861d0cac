package de.garberel.luckTAB.updaterapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Version checking against any number of {@link UpdateProvider} sources - Modrinth, Hangar,
 * GitHub, ... - with deliberate <em>pull</em> checks. The API never phones home on its own;
 * checks only run when you call {@link #checkForUpdates()} / {@link #checkForUpdatesAsync}.
 *
 * <p>Thread-safe: providers are queried once per check (the last result is cached for
 * {@link #lastResult()}), everything else is immutable after {@link Builder#build()}.
 */
public final class UpdaterAPI {

    public static Builder builder(String currentVersion, String userAgent) {
        return new Builder(currentVersion, userAgent);
    }

    // region public methods

    /**
     * Asks every enabled provider for its newest version - on the calling thread.
     * Provider failures are logged and skipped; one broken source does not abort the check.
     * The result is cached and available via {@link #lastResult()}.
     */
    public UpdateCheckResult checkForUpdates() {
        UpdateVersion best = null;
        for (UpdateProvider provider : providers) {
            // Checked per check, so a provider's enabled state can change between calls.
            if (!provider.isEnabled()) continue;
            try {
                // minecraftVersion may be null, which means any game version.
                UpdateVersion candidate = provider.fetchLatest(minecraftVersion, acceptedTypes);
                if (candidate == null) continue;
                // Strictly greater only, so on equal versions the provider added earlier wins.
                if (best == null || Versions.compare(candidate.versionNumber(), best.versionNumber()) > 0)
                    best = candidate;
            } catch (Exception exception) {
                // Only Exception is caught. An Error from a provider still aborts the whole check.
                logger.log(Level.WARNING, "Update check via " + provider.name() + " failed: " + exception);
            }
        }
        // best is reported even when it is not newer, but updateAvailable is false then.
        boolean updateAvailable = best != null && Versions.isNewer(best.versionNumber(), currentVersion);
        UpdateCheckResult result = new UpdateCheckResult(best, currentVersion, updateAvailable);
        // Overwritten on every call. With overlapping checks, the one that finishes last is
        // cached.
        lastResult = result;
        return result;
    }

    /**
     * Runs {@link #checkForUpdates()} on the given executor and delivers the result to the callback
     * (also called on that executor's thread - bring results onto your main thread yourself).
     *
     * @param asyncExecutor executor for the check
     * @param callback      receives the result; exceptions thrown here are the caller's problem
     */
    public void checkForUpdatesAsync(Executor asyncExecutor, Consumer<UpdateCheckResult> callback) {
        // Exceptions from the check or the callback are not caught here; they surface on the
        // executor's thread.
        asyncExecutor.execute(() -> callback.accept(checkForUpdates()));
    }

    /** The result of the most recent {@link #checkForUpdates()} call, or {@code null} before the first one. */
    public UpdateCheckResult lastResult() {
        return lastResult;
    }

    // endregion

    // region getters

    public String currentVersion() {
        return currentVersion;
    }

    /**
     * Package-private so UpdateNotifier can log through the same logger.
     */
    Logger logger() {
        return logger;
    }

    // endregion

    // region fields

    private final List<UpdateProvider> providers;
    private final String currentVersion;
    private final String minecraftVersion;
    private final Set<String> acceptedTypes;
    private final Logger logger;
    private volatile UpdateCheckResult lastResult;

    private UpdaterAPI(Builder b) {
        // Copies decouple the API from later builder changes. List.copyOf and Set.copyOf throw
        // NullPointerException for a null provider or a null acceptedTypes.
        this.providers = List.copyOf(b.providers);
        this.currentVersion = b.currentVersion;
        this.minecraftVersion = b.minecraftVersion;
        this.acceptedTypes = Set.copyOf(b.acceptedTypes);
        this.logger = b.logger;
    }

    // endregion

    // region results

    /**
     * Outcome of a check. {@link #best} is the newest version any provider reported (regardless of
     * whether it is newer than the installed one); {@link #updateAvailable} is the convenient answer
     * to "should we complain?".
     *
     * @param best            newest version found, or {@code null} when no provider delivered one
     * @param currentVersion  version that was compared against
     * @param updateAvailable {@code true} when {@link #best} is newer than {@link #currentVersion}
     */
    public record UpdateCheckResult(UpdateVersion best, String currentVersion, boolean updateAvailable) {

        /** Whether any provider reported a version at all. */
        public boolean found() {
            return best != null;
        }
    }

    // endregion

    // region builder

    /** Collects providers and options; {@link #build()} requires at least one provider. */
    public static final class Builder {
        private final List<UpdateProvider> providers = new ArrayList<>();
        private final String currentVersion;
        private final String userAgent;
        /**
         * null means no game-version filter is passed to providers.
         */
        private String minecraftVersion = null;
        private Set<String> acceptedTypes = Set.of("release");
        private Logger logger = Logger.getLogger("UpdaterAPI");

        private Builder(String currentVersion, String userAgent) {
            this.currentVersion = currentVersion;
            this.userAgent = userAgent;
        }

        /** Adds a source. Providers are consulted in insertion order. */
        public Builder addProvider(UpdateProvider provider) {
            providers.add(provider);
            return this;
        }

        /** Filters by the server's game version, e.g. {@code "1.21.11"} (defaults to accepting any). */
        public Builder minecraftVersion(String minecraftVersion) {
            this.minecraftVersion = minecraftVersion;
            return this;
        }

        /** Release types that count as an update. Defaults to {@code Set.of("release")}. */
        public Builder acceptedTypes(Set<String> acceptedTypes) {
            this.acceptedTypes = acceptedTypes;
            return this;
        }

        /** Where provider failures and notifications go; defaults to {@code Logger.getLogger("UpdaterAPI")}. */
        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        /** The User-Agent passed to {@link UpdaterAPI#builder}, for use in providers. */
        public String userAgent() {
            // The user agent stays on the builder only; the built API does not keep it.
            return userAgent;
        }

        /** @throws IllegalStateException when no provider was added */
        public UpdaterAPI build() {
            // An API without providers is rejected, because every check would report nothing
            // found.
            if (providers.isEmpty())
                throw new IllegalStateException("at least one UpdateProvider must be added");
            return new UpdaterAPI(this);
        }
    }

    // endregion
}
