package de.garberel.luckTAB.listener;

import de.garberel.luckTAB.LuckTAB;
import de.garberel.luckTAB.rank.RankEntry;
import de.garberel.luckTAB.text.TextRenderer;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Shared chat-format logic for both listeners. Renders the {@code chatFormat}
 * config template for a player and holds the interactive-chat helpers
 * (hover/click/mentions).
 */
abstract class ChatFormatter {

    /** Chat format used when {@code chatFormat} is not configured. */
    static final String DEFAULT_FORMAT = "%chatPrefix%%playerName% &8\u00bb &7%message%";
    /**
     * The player-name slot inside the format. Extracted so it can be coloured
     * with the rank colour; prefix/suffix stay uncoloured.
     * Users control where the name sits by where they put this token.
     */
    static final String NAME_TOKEN = "%playerName%";

    /**
     * Message token inserted into the format; it becomes the event's message slot {@code %2$s}
     * on Spigot and the place of the message component on Paper.
     */
    static final String MESSAGE_SENTINEL = "\uE000message\uE000";

    /** Mention token matcher; group 1 holds the mentioned name. */
    private static final Pattern MENTION_PATTERN = Pattern.compile("@([A-Za-z0-9_]{3,16})");

    final LuckTAB plugin;

    ChatFormatter(final LuckTAB plugin) {
        this.plugin = plugin;
    }

    boolean chatFormatEnabled() {
        return this.plugin.getConfig().getBoolean("useChatFormat", true);
    }

    /** Builds the complete chat format string with the given message token. */
    String buildFormat(final Player player, final String messageToken) {
        final String[] parts = formatParts(player, messageToken);
        return parts[0] + parts[1] + parts[2];
    }

    /**
     * Builds the chat format as three pieces around the player name:
     * {@code [format-before-name, name (rank-colored), format-after-name]}.
     * Shared by both listeners so rendering is identical.
     */
    String[] formatParts(final Player player, final String messageToken) {
        final TextRenderer text = this.plugin.text();
        final float offset = text.gradientOffset();
        final RankEntry rank = this.plugin.ranks().cachedOrLookup(player);
        final String prefix = rank != null ? text.gradient(rank.prefix(), offset) : "";
        final String suffix = rank != null ? text.gradient(rank.suffix(), offset) : "";
        final String nameColor = rank != null ? rank.colorOrReset() : "";

        String format = this.plugin.getConfig().getString("chatFormat", DEFAULT_FORMAT);
        format = format.replace("%message%", messageToken)
                .replace("%chatPrefix%", prefix)
                .replace("%chatSuffix%", suffix)
                .replace("%chatBadges%", this.plugin.ranks().badges(player));
        format = resolve(format, player);

        final int index = format.indexOf(NAME_TOKEN);
        if (index < 0) {
            return new String[]{format, "", ""};
        }
        return new String[]{format.substring(0, index), nameColor + player.getName(),
                format.substring(index + NAME_TOKEN.length())};
    }

    /** Resolves animations and placeholders in the chat format. */
    private String resolve(final String format, final Player player) {
        final TextRenderer text = this.plugin.text();
        String resolved = text.animations().apply(format, text.tick());
        resolved = text.plainPlaceholders(resolved, player);
        resolved = text.pingColorPlaceholder(resolved, player);
        if (text.placeholderApiPresent()) {
            resolved = PlaceholderAPI.setPlaceholders(player, resolved);
        }
        return resolved;
    }

    // --- interactive chat helpers (hover / click / mentions) -----------------

    ConfigurationSection chat() {
        return this.plugin.getConfig().getConfigurationSection("chat");
    }

    /** Hover lines joined with a newline, or empty when none are configured. */
    String hoverText(final Player player) {
        final ConfigurationSection chat = chat();
        if (chat == null) {
            return "";
        }
        final List<String> lines = chat.getStringList("hover");
        return lines.isEmpty() ? "" : this.plugin.text().renderLine(String.join("\n", lines), player);
    }

    String clickAction() {
        final ConfigurationSection chat = chat();
        return chat == null ? "" : chat.getString("click.action", "suggest_command");
    }

    String clickValue(final Player player) {
        final ConfigurationSection chat = chat();
        if (chat == null) {
            return "";
        }
        final String value = chat.getString("click.value", "");
        return value == null || value.isEmpty() ? "" : value.replace("%player%", player.getName());
    }

    /**
     * Highlights mentions of online players in the chat message and plays a
     * sound to the mentioned player. Returns the message unchanged when
     * mentions are disabled or denied.
     */
    String applyMentions(final String message, final Player sender) {
        final ConfigurationSection chat = chat();
        if (chat == null || !chat.getBoolean("mentions.enabled", true)) {
            return message;
        }
        final String permission = chat.getString("mentions.permission", "");
        if (permission != null && !permission.isEmpty() && !sender.hasPermission(permission)) {
            return message;
        }
        final String format = chat.getString("mentions.format", "&e@%player%&r");
        final Matcher matcher = MENTION_PATTERN.matcher(message);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            final Player target = findOnline(matcher.group(1));
            if (target == null) {
                matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(0)));
                continue;
            }
            notifyMentioned(target, chat);
            final String styled = this.plugin.text().hexToLegacy(format.replace("%player%", target.getName()));
            matcher.appendReplacement(result, Matcher.quoteReplacement(styled));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** Case-insensitive lookup of an online player by exact (full) name. */
    private Player findOnline(final String name) {
        for (final Player online : Bukkit.getOnlinePlayers()) {
            if (online.getName().equalsIgnoreCase(name)) {
                return online;
            }
        }
        return null;
    }

    private void notifyMentioned(final Player target, final ConfigurationSection chat) {
        final String sound = chat.getString("mentions.sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
        if (sound == null || sound.isEmpty()) {
            return;
        }
        final float volume = (float) chat.getDouble("mentions.volume", 1.0D);
        final float pitch = (float) chat.getDouble("mentions.pitch", 1.0D);
        this.plugin.scheduler().runAtEntity(target, () -> playSound(target, sound, volume, pitch));
    }

    private void playSound(final Player target, final String sound, final float volume, final float pitch) {
        if (!target.isOnline()) {
            return;
        }
        try {
            target.playSound(target.getLocation(), Sound.valueOf(sound.toUpperCase(Locale.ROOT)), volume, pitch);
        } catch (final IllegalArgumentException exception) {
            // String overload for sound keys not present in the Sound enum.
            target.playSound(target.getLocation(), sound.toLowerCase(Locale.ROOT), volume, pitch);
        }
    }
}
