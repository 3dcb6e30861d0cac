package de.garberel.luckTAB.config;

import de.garberel.luckTAB.updaterapi.config.VersionedUpgrader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Provides the history of shipped {@code config.yml} versions. Upgrading a
 * config adds the options it is missing.
 */
public final class ConfigHistory {

    /**
     * Every released config version that can be upgraded, keyed by its
     * version marker.
     */
    private static final Map<Integer, String> HISTORY = Map.of(
            -2, "config-history/2.2.yml",
            -1, "config-history/2.4.yml",
            1, "config-history/2.7.yml",
            2, "config-history/2.8.yml",
            3, "config-history/2.9.yml",
            4, "config.yml"
    );

    /** Prevents instantiation of this utility class. */
    private ConfigHistory() {
    }

    /**
     * Loads every history file as text. A missing bundled resource throws.
     *
     * @param resources obtains the bundled resources
     * @return every bundled version, keyed by version, old to new
     * @throws IOException when a bundled resource is missing or cannot be read
     */
    public static Map<Integer, String> shipped(final Function<String, InputStream> resources)
            throws IOException {
        // Map.of has no defined iteration order. The TreeMap sorts versions ascending, so the
        // negative markers of the oldest files come first: -2, -1, 1, 2, 3, 4.
        final Map<Integer, String> shipped = new TreeMap<>();
        for (final Map.Entry<Integer, String> entry : HISTORY.entrySet()) {
            // try-with-resources accepts a null resource, so the explicit check below is what
            // reports a missing file.
            try (InputStream in = resources.apply(entry.getValue())) {
                // A missing bundled file aborts the whole upgrade through the catch in upgrade.
                if (in == null) {
                    throw new IOException("missing resource " + entry.getValue());
                }
                shipped.put(entry.getKey(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return shipped;
    }

    /**
     * Rewrites the legacy {@code config-version:} key to {@code version:} so
     * the framework can read the file's version.
     *
     * @param file the config file to rewrite
     * @throws IOException when the file cannot be read or written
     */
    static void renameOldMarker(final Path file) throws IOException {
        final String text = Files.readString(file, StandardCharsets.UTF_8);
        // Leaves the file alone when it has no legacy key, or when some line already starts with
        // "version:". "config-version:" itself does not count as such a line, because the pattern
        // needs a line start before "version:".
        if (!text.contains("config-version:") || text.matches("(?s).*(^|\\n)version:.*")) {
            return;
        }
        // Only the first line-start occurrence is renamed, and $1 puts back the newline that
        // preceded it.
        Files.writeString(file,
                text.replaceFirst("(^|\\n)config-version:", "$1version:"),
                StandardCharsets.UTF_8);
    }

    /**
     * Upgrades {@code file} in place. Does nothing when the file does not
     * exist; failures are logged and leave the file unchanged.
     *
     * @param file      the config file to upgrade
     * @param resources obtains the bundled resources
     * @param logger    receives log messages
     */
    public static void upgrade(
            final Path file, final Function<String, InputStream> resources, final Logger logger) {
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            // Runs before the upgrader so that it can read the version marker.
            renameOldMarker(file);
            final VersionedUpgrader.Result result = VersionedUpgrader.upgrade(file, shipped(resources));
            if (result.failure() != null) {
                logger.warning("config.yml could not be updated automatically ("
                        + result.failure() + "). Your file is unchanged.");
            } else if (!result.added().isEmpty()) {
                logger.info("Added " + result.added().size() + " new option(s) to config.yml: "
                        + String.join(", ", result.added())
                        + ". Your previous file is kept as config.yml.bak.");
            } else if (result.fromVersion() < result.toVersion()) {
                logger.info("config.yml was already complete, its version marker is now up to date.");
            }
        } catch (final IOException e) {
            logger.warning("config.yml could not be updated automatically ("
                    + e.getMessage() + "). Your file is unchanged.");
        }
    }
}
