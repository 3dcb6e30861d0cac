package de.garberel.luckTAB.updaterapi;

/**
 * Metadata of one downloadable plugin file - whatever the provider found. This is everything an
 * auto-updater needs: the version to decide, the URL to download, and optionally a hash to verify
 * the download.
 *
 * @param versionNumber version string as published, e.g. {@code "5.2.0"}
 * @param fileName      jar file name, e.g. {@code "LuckTAB-5.2.0.jar"}
 * @param downloadUrl   direct download URL of the jar
 * @param hash          expected file hash (hex), or {@code null} when the source publishes none
 * @param hashAlgorithm algorithm of {@code hash} as understood by {@link java.security.MessageDigest}
 *                      (e.g. {@code "SHA-1"}, {@code "SHA-256"}), or {@code null} when none
 * @param fileSize      file size in bytes
 * @param sourceName    name of the provider that found this version (for logs)
 */
public record UpdateVersion(String versionNumber, String fileName, String downloadUrl,
                            String hash, String hashAlgorithm,
                            long fileSize, String sourceName) {

    /** Convenience constructor for sources without a hash. */
    public UpdateVersion(String versionNumber, String fileName, String downloadUrl,
                         long fileSize, String sourceName) {
        // With both hash fields null, hasHash() is false. AutoUpdater then cannot recognise an
        // already staged copy and downloads again.
        this(versionNumber, fileName, downloadUrl, null, null, fileSize, sourceName);
    }

    /** Whether this version carries everything needed to verify a download. */
    public boolean hasHash() {
        // Needs both values. A hash without an algorithm, or a blank one, counts as no hash, e.g.
        // hash "ab12" with algorithm null gives false.
        return hash != null && !hash.isBlank() && hashAlgorithm != null && !hashAlgorithm.isBlank();
    }
}
