package de.garberel.luckTAB.updaterapi.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.garberel.luckTAB.updaterapi.UpdateProvider;
import de.garberel.luckTAB.updaterapi.UpdateVersion;
import de.garberel.luckTAB.updaterapi.Versions;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

/**
 * Finds the newest version of a project through Modrinth's v2 API. The version comes with the
 * primary file's URL, size and SHA-512 hash.
 */
public final class ModrinthProvider implements UpdateProvider {

    private static final String NAME = "Modrinth";
    private static final String LOADERS = "[\"paper\",\"spigot\",\"bukkit\",\"purpur\",\"folia\"]";

    private final String projectId;
    private final String userAgent;
    private final String apiBase;

    /** Uses the public API at {@code https://api.modrinth.com/v2}. */
    public ModrinthProvider(String projectId, String userAgent) {
        this(projectId, userAgent, "https://api.modrinth.com/v2");
    }

    /** @param apiBase API address without a trailing slash, e.g. {@code https://api.modrinth.com/v2} */
    public ModrinthProvider(String projectId, String userAgent, String apiBase) {
        this.projectId = projectId;
        this.userAgent = userAgent;
        this.apiBase = apiBase;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public UpdateVersion fetchLatest(String minecraftVersion, Set<String> acceptedTypes) throws IOException {
        String url = apiBase + "/project/" + projectId + "/version?loaders=" + encode(LOADERS);
        if (minecraftVersion != null) {
            JsonArray games = new JsonArray();
            games.add(minecraftVersion);
            url += "&game_versions=" + encode(games.toString());
        }

        JsonObject best = null;
        for (JsonElement element : Json.get(url, userAgent).getAsJsonArray()) {
            JsonObject version = element.getAsJsonObject();
            // An entry without version_type is treated as a release, as UpdateChecker does.
            String type = version.has("version_type") ? version.get("version_type").getAsString() : "release";
            if (!acceptedTypes.contains(type.toLowerCase(Locale.ROOT)) || !version.has("version_number")
                    || primaryFile(version) == null) continue;
            // Only a strictly higher version replaces the one found so far.
            if (best == null || Versions.compare(version.get("version_number").getAsString(),
                    best.get("version_number").getAsString()) > 0) best = version;
        }
        if (best == null) return null;

        JsonObject file = primaryFile(best);
        String hash = file.has("hashes") ? Json.text(file.getAsJsonObject("hashes"), "sha512") : null;
        long size = file.has("size") ? file.get("size").getAsLong() : 0;
        return new UpdateVersion(best.get("version_number").getAsString(), Json.text(file, "filename"),
                Json.text(file, "url"), hash, hash == null ? null : "SHA-512", size, NAME);
    }

    /** The file marked {@code primary}, else the first one, or {@code null} when there are no files. */
    private static JsonObject primaryFile(JsonObject version) {
        JsonArray files = version.has("files") ? version.getAsJsonArray("files") : new JsonArray();
        for (JsonElement file : files) {
            JsonElement primary = file.getAsJsonObject().get("primary");
            if (primary != null && !primary.isJsonNull() && primary.getAsBoolean()) return file.getAsJsonObject();
        }
        return files.isEmpty() ? null : files.get(0).getAsJsonObject();
    }


    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
