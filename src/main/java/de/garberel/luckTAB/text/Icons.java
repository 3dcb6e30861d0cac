package de.garberel.luckTAB.text;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Resolves :name: and %lucktab_icon_name% icons from three sources; a manual entry overrides a
 * plugin glyph, which overrides one found in the pack.
 */
public final class Icons {

    private static final Pattern COLON_NAME = Pattern.compile(":([A-Za-z0-9_\\-]+):");
    /**
     * Unlike COLON_NAME, a name must start with a letter or underscore, so text such as 10:30:45
     * is not reported.
     */
    private static final Pattern UNRESOLVED = Pattern.compile(":([A-Za-z_][A-Za-z0-9_\\-]*):");
    private static final String PERCENT_PREFIX = "%lucktab_icon_";

    private volatile Map<String, String> manual = Map.of();
    private volatile Map<String, String> auto = Map.of();
    private volatile Map<String, String> plugins = Map.of();
    private volatile Map<String, String> icons = Map.of();
    private volatile UnaryOperator<String> external = t -> t;
    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    private volatile Logger logger;

    /**
     * Sets a resolver for ":name:" text this class does not know. Null resets it to
     * one that returns the text unchanged.
     */
    public void setExternal(UnaryOperator<String> external) {
        this.external = external == null ? t -> t : external;
    }

    /** Enables warnings for :name: entries nothing defines, so a missing icon is visible. */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /** Every known icon (manual, auto and plugin) as a sorted name -> glyph map. */
    public Map<String, String> all() {
        return new TreeMap<>(icons);
    }

    /** The glyph of the icon with that name, or null. */
    public String get(String name) {
        // Lowercased with the root locale to match names as load() stores them.
        return icons.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Like apply(), but warns once about every :name: left unresolved so it can be found
     * and defined.
     */
    public String applyWarn(String text) {
        String result = apply(text);
        if (result != null && logger != null && result.indexOf(':') >= 0) {
            Matcher matcher = UNRESOLVED.matcher(result);
            while (matcher.find()) {
                // add() is false for a name already seen, so each is warned once until the next
                // load().
                if (warned.add(matcher.group(1).toLowerCase(Locale.ROOT))) {
                    logger.warning("Icon :" + matcher.group(1) + ": has no definition, it stays as text."
                            + " Add it to the icons section or check the resource pack.");
                }
            }
        }
        return result;
    }

    public void load(ConfigurationSection section) {
        // Cleared so names still undefined after a reload are reported again.
        warned.clear();
        Map<String, String> loaded = new HashMap<>();
        if (section != null) {
            for (String key : section.getKeys(false)) loaded.put(key.toLowerCase(Locale.ROOT), section.getString(key, ""));
        }
        manual = loaded;
        merge();
    }

    /** The glyphs found automatically in the resource pack. */
    public void setAuto(Map<String, String> found) {
        auto = found;
        merge();
    }

    /** The glyphs read from Nexo or Oraxen. */
    public void setPlugins(Map<String, String> found) {
        plugins = found;
        merge();
    }

    /**
     * Replaced whole, so apply() never sees a half-merged map. Synchronized, so the last merge
     * sees every source set before it.
     */
    private synchronized void merge() {
        Map<String, String> all = new HashMap<>(auto);
        all.putAll(plugins);
        all.putAll(manual);
        icons = all;
    }

    public String apply(String text) {
        if (text == null || text.isEmpty()) return text;
        String result = text;

        if (result.contains(PERCENT_PREFIX)) {
            for (Map.Entry<String, String> entry : icons.entrySet()) {
                // The name must match a stored key exactly, so only lowercase names work here.
                result = result.replace(PERCENT_PREFIX + entry.getKey() + "%", entry.getValue());
            }
        }

        // :name: entries this class knows. Anything it does not know stays as text.
        if (result.indexOf(':') >= 0) {
            Matcher matcher = COLON_NAME.matcher(result);
            StringBuilder out = new StringBuilder();
            while (matcher.find()) {
                String value = icons.get(matcher.group(1).toLowerCase(Locale.ROOT));
                matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
            }
            matcher.appendTail(out);
            result = out.toString();
        }
        // Then hand whatever is still there to the external ":name:" resolver.
        if (result.indexOf(':') >= 0) {
            // Only called while a colon remains, after known names are already replaced.
            result = external.apply(result);
        }
        return result;
    }
}
