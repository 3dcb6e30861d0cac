package de.garberel.luckTAB.updaterapi.internal;

import de.garberel.luckTAB.updaterapi.UpdateVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Downloads the jar of an {@link UpdateVersion} and checks it against the size and hash the
 * provider published. Blocking - call it off the server thread.
 */
public final class Downloader {

    private static final int CONNECT_TIMEOUT_MILLIS = 15_000;
    private static final int READ_TIMEOUT_MILLIS = 60_000;

    private Downloader() {
    }

    /**
     * Result of a download.
     *
     * @param success whether the file was written and matches the published size and hash
     * @param detail  the written path, or a readable reason why the download failed
     */
    public record Outcome(boolean success, String detail) {
    }

    /**
     * Fetches {@code version.downloadUrl()} into {@code target}. A failed check leaves the file in
     * place; the caller decides what to do with it.
     *
     * @throws IOException              when the connection or the file write fails
     * @throws NoSuchAlgorithmException when the published hash algorithm is unknown
     */
    public static Outcome download(UpdateVersion version, Path target, String userAgent)
            throws IOException, NoSuchAlgorithmException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(version.downloadUrl()).toURL().openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        connection.setRequestProperty("User-Agent", userAgent);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                return new Outcome(false, "HTTP " + code + " while downloading " + version.downloadUrl());
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            connection.disconnect();
        }

        // A size of 0 or less means the provider did not publish one.
        long size = Files.size(target);
        if (version.fileSize() > 0 && size != version.fileSize())
            return new Outcome(false, "downloaded " + size + " bytes but expected " + version.fileSize());
        if (version.hasHash()) {
            String actual = hashOf(target, version.hashAlgorithm());
            if (!actual.equalsIgnoreCase(version.hash().trim()))
                return new Outcome(false, version.hashAlgorithm() + " mismatch: expected " + version.hash()
                        + " but the download has " + actual);
        }
        return new Outcome(true, target.toString());
    }

    /** The lower-case hex digest of the file under the given {@link MessageDigest} algorithm. */
    public static String hashOf(Path file, String algorithm) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
