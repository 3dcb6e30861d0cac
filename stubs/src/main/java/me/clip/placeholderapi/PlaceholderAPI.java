// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI (only the members LuckTAB calls).
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import standin.StandInServer;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");

    private PlaceholderAPI() {
    }

    /** Replaces {@code %identifier_params%} through the registered expansions; unknown ones stay as typed. */
    public static String setPlaceholders(Player player, String text) {
        if (text == null) {
            return null;
        }
        Map<String, PlaceholderExpansion> expansions = expansions();
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(out).toString();
    }

    /** Called by {@link PlaceholderExpansion#register()}. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return false;
        }
        expansions().put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    private static Map<String, PlaceholderExpansion> expansions() {
        return ((StandInServer) Bukkit.getServer()).expansions();
    }
}
