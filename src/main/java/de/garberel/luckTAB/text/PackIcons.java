package de.garberel.luckTAB.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Finds the icons a resource pack already defines and makes them usable as :name: icons.
 *
 * A bitmap font provider in the pack's assets/minecraft/font/default.json maps an image
 * file to a character -- for example a file icons/create.png to one glyph. Any provider
 * that maps to a single character becomes an icon named after the file ("create"). The
 * pack comes from the pack: setting, or if that is blank from the pack the server serves.
 *
 * Reading runs asynchronously and the result is cached in icons-cache.yml, refreshing
 * from a URL at most every 24 hours. A folder or local file is read again every reload.
 */
final class PackIcons {

    private static final String FONT_PATH = "assets/minecraft/font/default.json";
    /**
     * Caps both the declared download size and the bytes read past other entries: 400 MB.
     */
    private static final long MAX_BYTES = 400L * 1024 * 1024;
    private static final long REFRESH_MILLIS = 24L * 60 * 60 * 1000;

    private final Plugin plugin;
    private final Icons icons;
    private final File cacheFile;

    PackIcons(Plugin plugin, Icons icons) {
        this.plugin = plugin;
        this.icons = icons;
        this.cacheFile = new File(plugin.getDataFolder(), "icons-cache.yml");
    }

    /**
     * Resolves any :name: icon that is not known otherwise through ItemsAdder's font images.
     * Its API is called by reflection, so nothing is needed at compile time. A missing API
     * is logged and skipped.
     */
    void hookItemsAdder(ConfigurationSection auto) {
        // Reset first, so turning the option off or removing ItemsAdder on reload drops an earlier
        // resolver.
        icons.setExternal(null);
        if (auto == null || !auto.getBoolean("itemsadder", true)) return;
        if (Bukkit.getPluginManager().getPlugin("ItemsAdder") == null) return;
        try {
            Class<?> wrapper = Class.forName("dev.lone.itemsadder.api.FontImages.FontImageWrapper");
            Method replace = wrapper.getMethod("replaceFontImages", String.class);
            icons.setExternal(text -> {
                try {
                    Object result = replace.invoke(null, text);
                    // A non-string result or a reflective or runtime failure leaves the text
                    // unchanged.
                    return result instanceof String s ? s : text;
                } catch (ReflectiveOperationException | RuntimeException e) {
                    return text;
                }
            });
            plugin.getLogger().info("ItemsAdder found, using its font images for :name: icons.");
        } catch (ReflectiveOperationException | LinkageError e) {
            plugin.getLogger().warning("ItemsAdder is installed but its font image API was not found: " + e.getMessage());
        }
    }

    /**
     * Reads the glyph list of Nexo or Oraxen out of the plugin itself. The plugin may not
     * be enabled yet when this runs, so it reads now and once more after a delay.
     */
    void hookGlyphPlugins(ConfigurationSection auto) {
        if (auto == null || !auto.getBoolean("nexo-oraxen", true)) {
            icons.setPlugins(Map.of());
            return;
        }
        readGlyphPlugins();
        // The second read runs on a background thread after 10 seconds and replaces the first
        // result as a whole.
        CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS).execute(this::readGlyphPlugins);
    }

    /**
     * Reads the unicode glyph map of every enabled Oraxen or Nexo by reflection. A plugin
     * whose list cannot be read is logged and skipped.
     */
    private void readGlyphPlugins() {
        Map<String, String> found = new HashMap<>();
        // Nexo is read after Oraxen, so on a name both define Nexo's glyph is kept.
        for (String name : new String[]{"Oraxen", "Nexo"}) {
            Plugin glyphPlugin = Bukkit.getPluginManager().getPlugin(name);
            if (glyphPlugin == null || !glyphPlugin.isEnabled()) continue;
            try {
                Object manager = call(glyphPlugin, "fontManager", "getFontManager");
                Object map = call(manager, "getUnicodeGlyphMap");
                if (!(map instanceof Map<?, ?> unicode)) continue;
                for (Map.Entry<?, ?> entry : unicode.entrySet()) {
                    if (entry.getKey() == null || entry.getValue() == null) continue;
                    // Entries are flipped: the map's value becomes the lowercased icon name, its
                    // key the glyph.
                    found.put(entry.getValue().toString().toLowerCase(Locale.ROOT), entry.getKey().toString());
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                plugin.getLogger().warning(name + " is installed but its glyph list could not be read: " + e);
            }
        }
        icons.setPlugins(found);
        if (!found.isEmpty()) plugin.getLogger().info("Found " + found.size() + " glyph(s) from Nexo or Oraxen.");
    }

    private static Object call(Object target, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            try {
                // Only public no-argument methods qualify; an exception thrown inside the method
                // is not caught here and ends the search.
                return target.getClass().getMethod(name).invoke(target);
            } catch (NoSuchMethodException ignored) {
                // try the next name
            }
        }
        // Example message: fontManager/getFontManager.
        throw new NoSuchMethodException(String.join("/", names));
    }

    /** Loads icons from the resource pack, or clears them when disabled or nothing is configured. */
    void reload(ConfigurationSection auto) {
        if (auto == null || !auto.getBoolean("enabled", true)) {
            icons.setAuto(Map.of());
            return;
        }

        String source = auto.getString("pack", "");
        // A blank setting falls back to the server's pack; a failing call counts as no pack.
        if (source == null || source.isBlank()) {
            try {
                source = Bukkit.getServer().getResourcePack();
            } catch (RuntimeException | LinkageError e) {
                source = "";
            }
        }
        if (source == null || source.isBlank()) {
            icons.setAuto(Map.of());
            return;
        }

        // The trimmed source is the cache key; a different source ignores the cache.
        String finalSource = source.trim();
        YamlConfiguration cache = YamlConfiguration.loadConfiguration(cacheFile);

        boolean sameSource = finalSource.equals(cache.getString("source"));
        boolean remote = finalSource.startsWith("http://") || finalSource.startsWith("https://");
        // Local folders and files are re-read in the background even after the cache is shown.
        if (sameSource && cache.isConfigurationSection("icons")) {
            // Show the cached icons right away; a URL fetched less than a day ago is not fetched again.
            Map<String, String> cached = new HashMap<>();
            ConfigurationSection section = cache.getConfigurationSection("icons");
            for (String key : section.getKeys(false)) cached.put(key, section.getString(key, ""));
            icons.setAuto(cached);
            // A missing fetched value reads as 0, so the pack is fetched again.
            if (remote && System.currentTimeMillis() - cache.getLong("fetched") < REFRESH_MILLIS) return;
        }

        // Runs off the server thread. On failure a warning is logged, the cache file is not
        // rewritten, and icons already shown stay.
        CompletableFuture.runAsync(() -> {
            try {
                Map<String, String> found = remote ? fromUrl(finalSource) : fromFile(resolve(finalSource));
                icons.setAuto(found);
                YamlConfiguration out = new YamlConfiguration();
                out.set("source", finalSource);
                out.set("fetched", System.currentTimeMillis());
                found.forEach((k, v) -> out.set("icons." + k, v));
                out.save(cacheFile);
                plugin.getLogger().info("Found " + found.size() + " icon(s) in the resource pack.");
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Could not read icons from the resource pack (" + finalSource + "): " + e.getMessage());
            }
        });
    }

    private File resolve(String path) {
        File file = new File(path);
        // Relative paths resolve against the plugin's data folder.
        return file.isAbsolute() ? file : new File(plugin.getDataFolder(), path);
    }

    private Map<String, String> fromFile(File file) throws IOException {
        // A folder must hold the font file at its pack path or reading fails; any other path is
        // opened as a zip.
        if (file.isDirectory()) {
            File font = new File(file, FONT_PATH);
            if (!font.isFile()) throw new IOException("no " + FONT_PATH + " in " + file);
            try (InputStream in = Files.newInputStream(font.toPath())) {
                return parse(in);
            }
        }
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(FONT_PATH);
            if (entry == null) throw new IOException("no " + FONT_PATH + " in the pack");
            try (InputStream in = zip.getInputStream(entry)) {
                return parse(in);
            }
        }
    }

    private Map<String, String> fromUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setRequestProperty("User-Agent", "LuckTAB");
        // -1 when the server sends no length, leaving only the byte count below as a limit.
        long length = connection.getContentLengthLong();
        if (length > MAX_BYTES) throw new IOException("the pack is bigger than " + (MAX_BYTES / 1024 / 1024) + " MB");
        try (ZipInputStream zip = new ZipInputStream(connection.getInputStream())) {
            ZipEntry entry;
            long read = 0;
            while ((entry = zip.getNextEntry()) != null) {
                // parse() reads the current entry directly from the stream.
                if (entry.getName().equals(FONT_PATH)) return parse(zip);
                // Go on to the next entry, but never download an unbounded amount.
                byte[] buffer = new byte[8192];
                int count;
                // Counts uncompressed bytes of the skipped entries.
                while ((count = zip.read(buffer)) > 0) {
                    read += count;
                    if (read > MAX_BYTES) throw new IOException("the pack is too big");
                }
            }
        } finally {
            connection.disconnect();
        }
        throw new IOException("no " + FONT_PATH + " in the pack");
    }

    /** Reads the bitmap providers out of a default.json. */
    static Map<String, String> parse(InputStream in) {
        Map<String, String> found = new HashMap<>();
        // A file that is not a JSON object throws; reload() logs it and keeps the earlier icons.
        JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray providers = root.has("providers") ? root.getAsJsonArray("providers") : new JsonArray();
        for (JsonElement element : providers) {
            JsonObject provider = element.getAsJsonObject();
            if (!provider.has("type") || !provider.get("type").getAsString().equals("bitmap")) continue;
            if (!provider.has("file") || !provider.has("chars")) continue;

            // Only providers that map to exactly one character become icons.
            StringBuilder chars = new StringBuilder();
            for (JsonElement row : provider.getAsJsonArray("chars")) chars.append(row.getAsString());
            // Counts code points, so a character stored as a surrogate pair still counts as one;
            // two or more characters across all rows are skipped.
            if (chars.codePointCount(0, chars.length()) != 1) continue;

            String file = provider.get("file").getAsString();
            // Example: "minecraft:icons/create.png" gives "create", "custom:star.png" gives
            // "star".
            String name = file.substring(file.lastIndexOf('/') + 1);
            name = name.substring(name.lastIndexOf(':') + 1);
            if (name.endsWith(".png")) name = name.substring(0, name.length() - 4);

            // The first provider with a given name wins.
            found.putIfAbsent(name.toLowerCase(Locale.ROOT), chars.toString());
        }
        return found;
    }
}
