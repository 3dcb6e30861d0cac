package de.garberel.luckTAB.updaterapi.provider;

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
 * Finds the newest version of a project through Hangar's v1 API. The channel name is the release
 * type ("Release" counts as {@code release}); the version comes with the PAPER download's URL,
 * size and SHA-256 hash.
 */
public final class HangarProvider implements UpdateProvider {

    private static final String NAME = "Hangar";

    private final String owner;
    private final String slug;
    private final String userAgent;
    private final String apiBase;

    /** Uses the public API at {@code https://hangar.papermc.io/api/v1}. */
    public HangarProvider(String owner, String slug, String userAgent) {
        this(owner, slug, userAgent, "https://hangar.papermc.io/api/v1");
    }

    /** @param apiBase API address without a trailing slash, e.g. {@code https://hangar.papermc.io/api/v1} */
    public HangarProvider(String owner, String slug, String userAgent, String apiBase) {
        this.owner = owner;
        this.slug = slug;
        this.userAgent = userAgent;
        this.apiBase = apiBase;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public UpdateVersion fetchLatest(String minecraftVersion, Set<String> acceptedTypes) throws IOException {
        // Only the 25 most recent versions are looked at.
        String url = apiBase + "/projects/" + owner + "/" + slug + "/versions?limit=25&offset=0&platform=PAPER";
        if (minecraftVersion != null)
            url += "&platformVersion=" + URLEncoder.encode(minecraftVersion, StandardCharsets.UTF_8);

        JsonObject best = null;
        for (JsonElement element : Json.get(url, userAgent).getAsJsonObject().getAsJsonArray("result")) {
            JsonObject version = element.getAsJsonObject();
            JsonObject channel = object(version, "channel");
            String type = channel == null ? null : Json.text(channel, "name");
            if (type == null || !acceptedTypes.contains(type.toLowerCase(Locale.ROOT))
                    || Json.text(version, "name") == null || paper(version) == null) continue;
            // Only a strictly higher version replaces the one found so far.
            if (best == null || Versions.compare(Json.text(version, "name"), Json.text(best, "name")) > 0) best = version;
        }
        if (best == null) return null;

        JsonObject download = paper(best);
        String link = Json.text(download, "downloadUrl");
        // An external download has no file info: no name, size or hash is known then.
        JsonObject file = object(download, "fileInfo");
        String hash = file == null ? null : Json.text(file, "sha256Hash");
        long size = file != null && file.has("sizeBytes") ? file.get("sizeBytes").getAsLong() : 0;
        return new UpdateVersion(Json.text(best, "name"), file == null ? null : Json.text(file, "name"),
                link != null ? link : Json.text(download, "externalUrl"), hash, hash == null ? null : "SHA-256", size, NAME);
    }

    /** The PAPER entry of {@code downloads}, or {@code null}. */
    private static JsonObject paper(JsonObject version) {
        JsonObject downloads = object(version, "downloads");
        return downloads == null ? null : object(downloads, "PAPER");
    }

    /** An object member, or {@code null} when it is missing or JSON null. */
    private static JsonObject object(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || !element.isJsonObject() ? null : element.getAsJsonObject();
    }
}
