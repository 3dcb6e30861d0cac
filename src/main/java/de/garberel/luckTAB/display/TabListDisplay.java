package de.garberel.luckTAB.display;

import de.garberel.luckTAB.rank.RankEntry;
import de.garberel.luckTAB.rank.RankRegistry;
import de.garberel.luckTAB.text.Animations;
import de.garberel.luckTAB.text.TextRenderer;
import de.garberel.luckTAB.util.Afk;
import de.garberel.luckTAB.util.Bedrock;
import de.garberel.luckTAB.util.Vanish;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Manages the player-list header/footer and formatted list names.
 * Redundant updates are skipped via a cache.
 */
public final class TabListDisplay {

    /** Header/footer frame interval used when neither design nor block set one. */
    private static final int DEFAULT_FRAME_INTERVAL = 100;

    private final Plugin plugin;
    private final TextRenderer text;
    private final RankRegistry ranks;
    private final Map<UUID, String> headerFooters = new ConcurrentHashMap<>();
    private final Map<UUID, String> listNames = new ConcurrentHashMap<>();

    public TabListDisplay(Plugin plugin, TextRenderer text, RankRegistry ranks) {
        this.plugin = plugin;
        this.text = text;
        this.ranks = ranks;
    }

    public void updateHeaderFooter(Player player) {
        if (Vanish.isVanished(player) || Bedrock.is(player)) {
            return;
        }
        ConfigurationSection headerFooter = plugin.getConfig().getConfigurationSection("header-footer");
        if (headerFooter == null || !headerFooter.getBoolean("enabled", true)) {
            return;
        }
        ConfigurationSection designs = headerFooter.getConfigurationSection("designs");
        if (designs == null) {
            return;
        }
        ConfigurationSection design = Designs.select(designs, player);
        if (design == null) {
            return;
        }
        int interval = design.getInt("frame-interval",
                headerFooter.getInt("frame-interval", DEFAULT_FRAME_INTERVAL));
        String header = text.buildMultiline(block(design, "header", interval), player);
        String footer = text.buildMultiline(block(design, "footer", interval), player);
        // NUL separates header and footer in the cache key.
        String both = header + "\u0000" + footer;
        if (!both.equals(headerFooters.put(player.getUniqueId(), both))) {
            player.setPlayerListHeaderFooter(header, footer);
        }
    }

    /**
     * Resolves one block ("header" or "footer"). With "frames" configured, the
     * block is taken from the frame due at the current tick; a frame without
     * that block yields no lines. Otherwise the design's static list applies.
     */
    private List<String> block(ConfigurationSection design, String key, int interval) {
        List<?> frames = design.getList("frames");
        if (frames == null || frames.isEmpty()) {
            return design.getStringList(key);
        }
        List<List<String>> blocks = new ArrayList<>();
        for (Object frame : frames) {
            blocks.add(linesOf(frame, key));
        }
        return Animations.frameAt(blocks, text.tick(), interval);
    }

    @SuppressWarnings("unchecked")
    private List<String> linesOf(Object frame, String key) {
        if (frame instanceof Map<?, ?> map) {
            Object value = map.get(key);
            if (value instanceof List<?> list) {
                return (List<String>) list;
            }
            return value == null ? List.of() : List.of(String.valueOf(value));
        }
        return List.of();
    }

    /**
     * Sets the formatted list name; resets it for vanished players.
     */
    public void updateListName(Player player) {
        if (Vanish.isVanished(player)) {
            if (listNames.remove(player.getUniqueId()) != null) {
                player.setPlayerListName(null);
            }
            return;
        }
        RankEntry entry = ranks.cached(player);
        if (entry == null) {
            return;
        }
        // One shared gradient offset for prefix and suffix.
        float offset = text.gradientOffset();
        String raw = afkTag(player) + text.gradient(entry.prefix(), offset)
                + nameColor(player, entry) + player.getName() + text.gradient(entry.suffix(), offset)
                + suffix(player);
        String name = text.parse(raw);
        if (!name.equals(listNames.put(player.getUniqueId(), name))) {
            player.setPlayerListName(name);
        }
    }

    public void forget(UUID uuid) {
        headerFooters.remove(uuid);
        listNames.remove(uuid);
    }

    public void clearCaches() {
        headerFooters.clear();
        listNames.clear();
    }

    private String afkTag(Player player) {
        return isAfk(player) ? text.afkTag() : "";
    }

    private String nameColor(Player player, RankEntry entry) {
        if (isAfk(player) && plugin.getConfig().getBoolean("afk.gray-name", true)) {
            return plugin.getConfig().getString("afk.gray-color", "&7");
        }
        return entry.colorOrReset();
    }

    private boolean isAfk(Player player) {
        return plugin.getConfig().getBoolean("afk.enabled", true) && Afk.isAfk(player);
    }

    private String suffix(Player player) {
        String suffix = plugin.getConfig().getString("tab-list.name-suffix", "");
        return suffix == null || suffix.isEmpty() ? "" : text.renderToString(suffix, player);
    }
}
