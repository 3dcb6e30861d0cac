package de.garberel.luckTAB.updaterapi;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * Notification-only updates: periodically triggers {@link UpdaterAPI#checkForUpdatesAsync} and
 * hands new versions to a callback (log warning, chat message, auto-download, ...). The notifier
 * itself downloads nothing - download logic lives in the callback.
 *
 * <p><b>Threading:</b> the API check and the callbacks run on the supplied {@code Executor}; use an
 * async executor to keep the check off the main thread.
 *
 * <p><b>Usage:</b> call {@link #tick()} from a repeating task (e.g. every second / server tick).
 * It is cheap and only starts a check roughly every {@linkplain Builder#interval(Duration)
 * interval}. {@link #checkNow()} can be called manually for an immediate check.
 */
public final class UpdateNotifier {

    private final UpdaterAPI updater;
    private final Executor executor;
    private final Consumer<UpdateVersion> onUpdate;
    private final Runnable onUpToDate;
    private final long intervalMillis;
    private final long initialDelayMillis;

    private volatile String announced;    // last version passed to onUpdate
    private volatile long nextCheckAt;    // epoch millis of the next scheduled check
    private volatile boolean checking;    // a check is in flight, skip further ticks meanwhile

    private UpdateNotifier(Builder b) {
        this.updater = b.updater;
        this.executor = b.executor;
        this.onUpdate = b.onUpdate;
        this.onUpToDate = b.onUpToDate;
        this.intervalMillis = b.interval.toMillis();
        this.initialDelayMillis = b.initialDelay.toMillis();
        // The first check becomes due only after the initial delay, 30 seconds by default.
        this.nextCheckAt = System.currentTimeMillis() + initialDelayMillis;
    }

    public static Builder builder(UpdaterAPI updater) {
        return new Builder(updater);
    }

    // region public methods

    /**
     * Drive from a repeating scheduler task. Checks only when the schedule says so and no check
     * is already in flight - otherwise it returns immediately.
     *
     * @return {@code true} if it actually started a check this tick
     */
    public boolean tick() {
        long now = System.currentTimeMillis();
        if (now < nextCheckAt || checking) return false;
        checkNow();
        return true;
    }

    /**
     * Starts a check immediately and schedules the next regular one ({@linkplain
     * Builder#interval(Duration) interval} from now). The result is handed to {@link #handle}.
     * Ignored if a check is already in flight.
     */
    public void checkNow() {
        if (checking) return;
        // Set before scheduling so ticks during a running check return early. With the synchronous
        // default executor, handle() runs and clears it before this call returns.
        checking = true;
        // The next check is timed from the start of this one, not its end. With a 6 hour interval,
        // a check started at T makes the next one due at T+6h however long it takes. A manual
        // checkNow() resets the schedule the same way.
        nextCheckAt = System.currentTimeMillis() + intervalMillis;
        try {
            updater.checkForUpdatesAsync(executor, this::handle);
        } catch (RuntimeException exception) {
            // The callback never ran - unblock future checks and leave a trace
            checking = false;
            // Logged only at FINE, so a failed scheduling is invisible at default log levels.
            updater.logger().log(Level.FINE, "Update check could not be scheduled", exception);
        }
    }

    /**
     * Evaluates a check result: calls {@link Builder#onUpdate} for a version newer than the
     * installed one that wasn't already announced, otherwise {@link Builder#onUpToDate}. Errors of
     * the callbacks are caught so one broken listener can't stall the scheduled checks.
     */
    private void handle(UpdaterAPI.UpdateCheckResult result) {
        try {
            // Provider failures are swallowed by UpdaterAPI, so a check where every source failed
            // also lands here as up to date.
            if (result == null || !result.updateAvailable() || result.best() == null) {
                if (onUpToDate != null) onUpToDate.run();
                return;
            }
            String version = result.best().versionNumber();
            // Deduplication is by exact version string. A different string is announced again even
            // if it is not higher than the last one.
            if (version.equals(announced)) return; // this version was already announced
            // Recorded before the callback, so a callback that throws still counts as announced
            // and is not retried.
            announced = version;
            onUpdate.accept(result.best());
        } catch (RuntimeException exception) {
            // a throwing callback (e.g. log line or chat send) must never kill the notifier
            updater.logger().log(Level.WARNING, "Update notification callback threw", exception);
        } finally {
            // Always cleared, even when a callback throws, so the schedule keeps running.
            checking = false;
        }
    }

    // endregion

    // region getters

    /** Milliseconds until the next scheduled check would start (0 = due now). */
    public long millisUntilNextCheck() {
        // Clamped so an overdue check reads as 0, never negative.
        return Math.max(0L, nextCheckAt - System.currentTimeMillis());
    }

    /** {@code true} while a check is in flight. */
    public boolean isChecking() {
        return checking;
    }

    /** The version last passed to {@link Builder#onUpdate}, or {@code null} if none so far. */
    public String lastAnnounced() {
        return announced;
    }

    // endregion

    // region utilities

    /**
     * Forgets the announced version so the <em>next</em> update - even one already announced -
     * triggers {@link Builder#onUpdate} again. Leaves the schedule untouched.
     */
    public void reset() {
        announced = null;
    }

    /** Pushes the next scheduled check a full {@code interval} into the future (e.g. after the user dismissed a reminder). */
    public void deferFullInterval() {
        nextCheckAt = System.currentTimeMillis() + intervalMillis;
    }

    /**
     * Builds a {@link UpdateNotifier}. Only {@code updater} is taken here; optional parts default to
     * synchronous/no-op/every-6-hours.
     */
    public static final class Builder {
        private final UpdaterAPI updater;
        /**
         * With this default, the HTTP check runs on whatever thread calls tick(), which may be the
         * server thread.
         */
        private Executor executor = Runnable::run; // synchronous default - wrap for background threads
        private Consumer<UpdateVersion> onUpdate = version -> {};
        private Runnable onUpToDate;
        private Duration interval = Duration.ofHours(6);
        private Duration initialDelay = Duration.ofSeconds(30);

        private Builder(UpdaterAPI updater) {
            this.updater = Objects.requireNonNull(updater, "updater");
        }

        /** Executor for the API check; pass an async executor to keep it off the main thread. */
        public Builder executor(Executor executor) {
            this.executor = Objects.requireNonNull(executor, "executor");
            return this;
        }

        /** Called once per <em>new</em> version (deduplicated per version). */
        public Builder onUpdate(Consumer<UpdateVersion> onUpdate) {
            this.onUpdate = Objects.requireNonNull(onUpdate, "onUpdate");
            return this;
        }

        /** Optional callback when the installed version is already newest. */
        public Builder onUpToDate(Runnable onUpToDate) {
            this.onUpToDate = onUpToDate;
            return this;
        }

        /** Time between scheduled checks. Defaults to 6 hours. */
        public Builder interval(Duration interval) {
            // Zero is rejected too: it would start a new check on every tick once the previous one
            // finishes.
            if (interval == null || interval.isNegative() || interval.isZero())
                throw new IllegalArgumentException("interval must be positive, got " + interval);
            this.interval = interval;
            return this;
        }

        /** Delay before the first scheduled check after construction. Defaults to 30s. */
        public Builder initialDelay(Duration initialDelay) {
            // Zero is allowed and makes the first tick check immediately.
            if (initialDelay == null || initialDelay.isNegative())
                throw new IllegalArgumentException("initialDelay must not be negative, got " + initialDelay);
            this.initialDelay = initialDelay;
            return this;
        }

        public UpdateNotifier build() {
            return new UpdateNotifier(this);
        }
    }

    // endregion
}
