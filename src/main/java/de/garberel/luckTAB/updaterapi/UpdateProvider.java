package de.garberel.luckTAB.updaterapi;

import java.util.Set;

/**
 * Any source able to report the newest version of a project - Modrinth, Hangar, a GitHub release,
 * a self-hosted JSON file, ... Implement this to add a source; the {@link UpdaterAPI} can consult
 * several providers and pick the highest version among them.
 *
 * <p><b>Contract:</b>
 * <ul>
 *   <li>Return the newest {@link UpdateVersion} the provider has for the given Minecraft version
 *   and accepted release types, or {@code null} when it has nothing (no version for that
 *   game version, project missing, no network).</li>
 *   <li>Throw an exception on real failures (HTTP error, malformed response). The API catches it,
 *   logs it and continues with the other providers - one broken source must not break the check.</li>
 *   <li>Blocking HTTP and I/O are fine: providers are queried on the thread that runs the check,
 *   which must not be assumed to be the main/server thread.</li>
 * </ul>
 */
public interface UpdateProvider {

    /** Human-readable source name for logs, e.g. {@code "Modrinth"}. */
    String name();

    /** When {@code false} the API skips this provider (default: enabled). */
    default boolean isEnabled() {
        // UpdaterAPI reads this before every fetch, not only at build time. A provider can
        // therefore switch itself off or on between checks.
        return true;
    }

    /**
     * Looks up the newest version of the project at this source.
     *
     * @param minecraftVersion server game version for filtering (e.g. {@code "1.21.11"}), or
     *                         {@code null} to accept any
     * @param acceptedTypes    release types that count as an update (typically {@code "release"},
     *                         plus {@code "beta"}/{@code "alpha"} when testing those is acceptable)
     * @return the newest matching version, or {@code null} when the source has none
     * @throws Exception on real failures - the API logs it and moves on
     */
    UpdateVersion fetchLatest(String minecraftVersion, Set<String> acceptedTypes) throws Exception;
}
