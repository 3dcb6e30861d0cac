package de.garberel.luckTAB.hook;

import de.garberel.luckTAB.LuckTAB;
import de.garberel.luckTAB.rank.RankEntry;
import de.garberel.luckTAB.util.Afk;
import de.garberel.luckTAB.util.Bedrock;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Our own placeholders — for other plugins (chat, holograms, scoreboards).
 *
 * <p>Primary placeholder: <b>%lucktab_rank_display%</b> — the fully composed rank
 * display (prefix + group colour + group + suffix).
 */
public final class LuckTabExpansion extends PlaceholderExpansion {

    private final LuckTAB plugin;

    public LuckTabExpansion(LuckTAB plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "lucktab";
    }

    @Override
    public String getAuthor() {
        return "PluginAuthor";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // %lucktab_icon_<name>% — any configured icon, independent of the player.
        if (params.startsWith("icon_")) {
            String icon = plugin.text().icons().get(params.substring("icon_".length()));
            // An unknown icon name returns null, so PlaceholderAPI leaves the text unchanged.
            return icon == null ? null : plugin.text().parse(icon);
        }

        // Everything below needs a player. Without one it resolves to empty text rather than
        // staying unresolved.
        if (player == null) return "";

        RankEntry rank = plugin.ranks().cachedOrLookup(player);

        // "_plain" suffix: without any colours (e.g. for hologram lines)
        boolean plain = params.endsWith("_plain");
        // For example, "rank_display_plain" becomes "rank_display".
        String key = plain ? params.substring(0, params.length() - "_plain".length()) : params;

        String value = value(player, rank, key);
        if (value == null) return null;
        // Parsing comes before stripping, so stripColor sees the rendered colour codes.
        return plain ? ChatColor.stripColor(plugin.text().parse(value)) : plugin.text().parse(value);
    }

    private String value(Player player, RankEntry rank, String key) {
        // Same gradient phase as the tab list, so other displays stay in sync with it.
        float offset = plugin.text().gradientOffset();
        return switch (key) {
            // Without a rank, every rank key is empty except group, which falls back to "default".
            case "rank_display" -> rank == null ? ""
                    : plugin.text().gradient(rank.prefix(), offset) + rank.color()
                    + rank.group() + plugin.text().gradient(rank.suffix(), offset);
            case "rank", "prefix" -> rank == null ? "" : plugin.text().gradient(rank.prefix(), offset);
            case "suffix" -> rank == null ? "" : plugin.text().gradient(rank.suffix(), offset);
            case "color" -> rank == null ? "" : rank.color();
            case "group" -> rank == null ? "default" : rank.group();
            // Extra rank badges of the player
            case "badges" -> plugin.ranks().badges(player);
            case "ping_colored" -> plugin.text().pingColorPlaceholder("%lucktab_ping_colored%", player);
            // Server load values
            case "tps", "tps_colored", "mspt" ->
                    plugin.text().serverLoadPlaceholders("%lucktab_" + key + "%");
            case "ping_icon" -> plugin.text().pingIcon(player.getPing());
            // AFK tag (empty if not AFK)
            case "afk" -> Afk.isAfk(player) ? plugin.text().afkTag() : "";
            // Bedrock integration: %lucktab_bedrock% = true/false, %lucktab_platform% = Java/Bedrock
            case "bedrock" -> String.valueOf(Bedrock.is(player));
            case "platform" -> Bedrock.is(player) ? "Bedrock" : "Java";
            // Whether the player has hidden the sidebar
            case "sidebar_hidden" -> String.valueOf(plugin.toggles().hidden(player.getUniqueId()));
            default -> null; // unknown key -> PlaceholderAPI keeps the original text
        };
    }
}
