package de.garberel.luckTAB.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the Modrinth API for a new version and logs the result.
 * The check blocks; failures are only logged at info level.
 */
public final class UpdateChecker {

    private static final String PROJECT_ID = "MzWKBKRk";

    public static final String PROJECT_URL = "https://modrinth.com/project/" + PROJECT_ID;

    private static final String API_URL = "https://api.modrinth.com/v2/project/" + PROJECT_ID + "/version";
    private static final int TIMEOUT_MILLIS = 5_000;

    /** Pulls the numeric version number, ignoring a leading "v", e.g. "v5.0.18-RELEASE" -> "5.0.18". */
    private static final Pattern NUMBERS = Pattern.compile("^\\D*(\\d+(?:\\.\\d+)*)");

    private final String currentVersion;
    private final Logger logger;
    /**
     * Volatile because check() runs on a background thread, while availableVersion() may be read
     * from any thread.
     */
    private volatile String availableVersion;

    public UpdateChecker(String currentVersion, Logger logger) {
        this.currentVersion = currentVersion;
        this.logger = logger;
    }

    /** Blocking call - run only asynchronously. */
    public void check() {
        HttpURLConnection connection = null;
        try {
            URL url = URI.create(API_URL).toURL();
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "LuckTAB/" + currentVersion);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            // A non-200 response ends the check silently, with no log line.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;

            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // A body that is not a JSON array throws here. The catch below logs it at info
                // level.
                JsonArray versions = JsonParser.parseReader(reader).getAsJsonArray();
                report(newest(versions));
            }
        } catch (Exception exception) {
            logger.info("Could not check for updates: " + exception.getMessage());
        } finally {
            // Runs on every path, including failures, so the connection is always released.
            if (connection != null) connection.disconnect();
        }
    }

    /** Returns the highest version among the eligible versions of the API response, or {@code null}. */
    String newest(JsonArray versions) {
        // The installed version decides what counts, e.g. "5.0.18-BETA" accepts release and beta.
        Set<String> accepted = acceptedTypes(currentVersion);
        String newest = null;
        for (JsonElement element : versions) {
            JsonObject version = element.getAsJsonObject();
            // An entry without version_type is treated as a release.
            String type = version.has("version_type") ? version.get("version_type").getAsString() : "release";
            if (!accepted.contains(type.toLowerCase(Locale.ROOT)) || !version.has("version_number")) continue;

            String candidate = version.get("version_number").getAsString();
            // Only a strictly higher version replaces the current one. Because suffixes are
            // ignored, "5.0.18-BETA" ties with "5.0.18", and the one seen first is kept.
            if (newest == null || compare(candidate, newest) > 0) newest = candidate;
        }
        return newest;
    }

    /** Which version_type counts as an update depends on the installed version type. */
    static Set<String> acceptedTypes(String version) {
        String upper = version.toUpperCase(Locale.ROOT);
        // ALPHA is tested first, so an installed alpha accepts every type. A version with neither
        // word accepts releases only.
        if (upper.contains("ALPHA")) return Set.of("release", "beta", "alpha");
        if (upper.contains("BETA")) return Set.of("release", "beta");
        return Set.of("release");
    }

    /** Part-wise comparison of two version strings; {@code compare("5.0.18", "5.0.9") > 0}. */
    static int compare(String first, String second) {
        List<Integer> a = numbers(first);
        List<Integer> b = numbers(second);
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            // Missing trailing parts count as 0, so "5.0" equals "5.0.0".
            int x = i < a.size() ? a.get(i) : 0;
            int y = i < b.size() ? b.get(i) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    /**
     * "v5.0.18-RELEASE" gives [5, 0, 18]. A string without digits gives an empty list, which
     * compares equal to any all-zero version.
     */
    private static List<Integer> numbers(String version) {
        List<Integer> numbers = new ArrayList<>();
        Matcher matcher = NUMBERS.matcher(version);
        if (!matcher.find()) return numbers;
        for (String part : matcher.group(1).split("\\.")) {
            try {
                numbers.add(Integer.parseInt(part));
            } catch (NumberFormatException exception) {
                numbers.add(0); // number too large for an int
            }
        }
        return numbers;
    }

    private void report(String latest) {
        // A null or not-newer result keeps any availableVersion from an earlier check; it is never
        // cleared here.
        if (latest == null || compare(latest, currentVersion) <= 0) {
            logger.info("Running version " + currentVersion + " - up to date!");
            return;
        }
        availableVersion = latest;
        logger.warning("New version available: " + latest);
        logger.warning("Download: " + PROJECT_URL);
    }

    /** The version found by the last check, or {@code null} if up to date or not checked. */
    public String availableVersion() {
        return availableVersion;
    }
}
