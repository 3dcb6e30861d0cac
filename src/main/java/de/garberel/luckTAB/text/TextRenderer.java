package de.garberel.luckTAB.text;

import de.garberel.luckTAB.rank.RankEntry;
import de.garberel.luckTAB.rank.RankRegistry;
import de.garberel.luckTAB.util.Afk;
import de.garberel.luckTAB.util.Bedrock;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The shared text pipeline. Strings run through {@link #renderLine(String, Player)} so that the
 * gradient phase and animation clock stay consistent wherever they are shown.
 *
 * <p>Renders to a legacy {@code §}-string, with hex colors encoded in the
 * {@code §x§r§r§g§g§b§b} form.
 */
public final class TextRenderer {

    /**
     * Non-greedy, so two spans on one line are expanded separately; DOTALL lets a span cross a
     * newline. Only six-digit stops match, and any other tag stays as literal text.
     */
    private static final Pattern GRADIENT_PATTERN =
            Pattern.compile("<gradient:#([A-Fa-f0-9]{6}):#([A-Fa-f0-9]{6})>(.*?)</gradient>", Pattern.DOTALL);
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");
    /**
     * Matches only format codes (k–o) and reset (r), never colors; the format codes are repeated on
     * every gradient character.
     */
    private static final Pattern FORMAT_PATTERN = Pattern.compile("&([k-orK-OR])");

    /** Per-step shift of the gradient phase. */
    private static final float GRADIENT_STEP = 0.03F;

    private final Plugin plugin;
    private final RankRegistry ranks;
    private final boolean placeholderApiPresent;
    private final Animations animations = new Animations();
    private final Icons icons = new Icons();
    private PackIcons packIcons;

    /**
     * Volatile so a phase or clock advanced on one thread is seen by render passes on another.
     */
    private volatile float gradientOffset = 0F;
    /** Animation clock, fed to the placeholder animator. */
    private volatile long tick;
    /** Decides whether a player's text is frozen this pass. */
    private volatile Predicate<Player> still = p -> false;

    public TextRenderer(Plugin plugin, RankRegistry ranks, boolean placeholderApiPresent) {
        this.plugin = plugin;
        this.ranks = ranks;
        this.placeholderApiPresent = placeholderApiPresent;
    }

    /** Advances the phase of all gradients. */
    public void advanceGradient() {
        // Wraps into [0, 1): 0.99 + 0.03 gives 1.02, stored as 0.02, so a full cycle takes about
        // 34 steps.
        gradientOffset = (gradientOffset + GRADIENT_STEP) % 1F;
    }

    /** Advances the shared animation clock. */
    public void advanceTick(long ticks) {
        tick += ticks;
    }

    /** Current animation clock. */
    public long tick() {
        return tick;
    }

    /** Installs the predicate deciding per player whether gradients and animations are frozen. */
    public void holdStill(Predicate<Player> predicate) {
        this.still = predicate;
    }

    /** Whether {@code player}'s text is frozen this pass. */
    public boolean isStill(Player player) {
        return still.test(player);
    }

    /**
     * The gradient phase used for {@code viewer}: {@code 0} when their text is frozen,
     * otherwise the shared advancing phase.
     */
    public float gradientOffset(Player viewer) {
        return isStill(viewer) ? 0F : gradientOffset;
    }

    /** The animation registry. */
    public Animations animations() {
        return animations;
    }

    /** The icon registry, applied to every rendered string. */
    public Icons icons() {
        return icons;
    }

    /** Loads animation frames, the shared icon map and the auto-detected pack icons from config. */
    public void reload() {
        animations.load(plugin.getConfig());
        icons.load(plugin.getConfig().getConfigurationSection("icons"));
        // Pack icons are created once and re-hooked on every reload.
        if (packIcons == null) {
            packIcons = new PackIcons(plugin, icons);
        }
        packIcons.hookItemsAdder(plugin.getConfig().getConfigurationSection("icons-auto"));
        packIcons.hookGlyphPlugins(plugin.getConfig().getConfigurationSection("icons-auto"));
        packIcons.reload(plugin.getConfig().getConfigurationSection("icons-auto"));
    }

    /** Current shared gradient phase. */
    public float gradientOffset() {
        return gradientOffset;
    }

    /**
     * Renders a raw template line for a player into a legacy {@code §}-string.
     * Applied in order: animations → placeholders → icons → gradient →
     * {@code &#RRGGBB} to {@code §x§…} → legacy color codes.
     */
    public String renderLine(String raw, Player player) {
        if (raw == null) {
            return "";
        }
        // Color conversion runs last, so placeholder values may themselves carry & and &#RRGGBB
        // codes.
        return parse(applyPlaceholders(raw, player));
    }

    /**
     * Like {@link #renderLine} but without the final hex/legacy conversion — animations,
     * placeholders, icons and gradients only. The result still carries {@code &} codes and
     * {@code &#RRGGBB} colors.
     */
    public String renderToString(String raw, Player player) {
        return raw == null ? "" : applyPlaceholders(raw, player);
    }

    /** Renders and joins several template lines with {@code \n}. */
    public String buildMultiline(List<String> lines, Player player) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            out.append(renderLine(lines.get(i), player));
            // No trailing newline; an empty list gives "".
            if (i < lines.size() - 1) {
                out.append('\n');
            }
        }
        return out.toString();
    }

    private String applyPlaceholders(String raw, Player player) {
        // Read once so the animation frame and the gradient phase agree for the whole line, even
        // if the predicate changes mid-render.
        boolean frozen = isStill(player);
        // Animations first (frozen to frame 0 when still), then placeholders, icons and the gradient pass.
        String text = animations.apply(raw, frozen ? 0L : tick);
        // Built-in tokens go first, so PlaceholderAPI never sees %player%, %player_ping% or the
        // other tokens replaced here.
        text = plainPlaceholders(text, player);
        text = pingColorPlaceholder(text, player);
        if (placeholderApiPresent) {
            text = PlaceholderAPI.setPlaceholders(player, text);
        }
        text = rankPlaceholders(text, player);
        // Icons are replaced AFTER all placeholders so that :tokens: inside %placeholder% values render too.
        text = icons.apply(text);
        // The gradient pass comes last so gradient tags returned by placeholders or icons are
        // expanded as well.
        return gradient(text, frozen ? 0F : gradientOffset);
    }

    /** Built-in {@code %token%} substitution for the always-available variables. */
    public String plainPlaceholders(String text, Player player) {
        String out = text
                .replace("%player%", player.getName())
                .replace("%world%", player.getWorld().getName())
                .replace("%server_online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("%server_max_players%", String.valueOf(Bukkit.getMaxPlayers()))
                // Fallback so %player_ping% resolves even without PlaceholderAPI.
                .replace("%player_ping%", String.valueOf(player.getPing()));
        // TPS/MSPT/ping-icon/afk/platform/badges tokens are only computed on lines that use them.
        if (out.contains("%lucktab_tps") || out.contains("%lucktab_mspt%")) {
            out = serverLoadPlaceholders(out);
        }
        if (out.contains("%lucktab_ping_icon%")) {
            out = out.replace("%lucktab_ping_icon%", pingIcon(player.getPing()));
        }
        if (out.contains("%lucktab_afk%")) {
            out = out.replace("%lucktab_afk%", Afk.isAfk(player) ? afkTag() : "");
        }
        if (out.contains("%lucktab_platform%")) {
            out = out.replace("%lucktab_platform%", Bedrock.is(player) ? "Bedrock" : "Java");
        }
        if (out.contains("%lucktab_badges%")) {
            out = out.replace("%lucktab_badges%", ranks.badges(player));
        }
        return out;
    }

    /** The configured AFK tag, {@code "&7[AFK] "} by default. */
    public String afkTag() {
        return plugin.getConfig().getString("afk.tag", "&7[AFK] ");
    }

    /**
     * Resolves the ping icon for {@code ping} from the {@code ping-icons} map. The smallest key
     * that is {@code >= ping} wins; pings above the largest key reuse that last icon. Non-numeric
     * keys are skipped with a warning. Empty when the map is absent/empty.
     */
    public String pingIcon(int ping) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("ping-icons");
        if (section == null) {
            return "";
        }
        // Sorted ascending by numeric value, so config order is irrelevant. With keys 50, 100 and
        // 200, ping 30 gets the 50 icon, 120 gets the 200 icon, and 350 also gets the 200 icon as
        // the last one.
        Map<Integer, String> thresholds = new TreeMap<>();
        for (String key : section.getKeys(false)) {
            try {
                // The map is rebuilt from config on every call, so config changes apply on the
                // next call.
                thresholds.put(Integer.parseInt(key), section.getString(key, ""));
            } catch (NumberFormatException exception) {
                plugin.getLogger().warning("Ignoring non-numeric ping-icons key: " + key);
            }
        }
        String icon = "";
        for (Map.Entry<Integer, String> entry : thresholds.entrySet()) {
            icon = entry.getValue();
            if (ping <= entry.getKey()) {
                return icon;
            }
        }
        return icon;
    }

    /** True when a resolved placeholder counts as blank (null, empty, "0", or "null" after stripping colors). */
    public static boolean isBlankValue(String rendered) {
        if (rendered == null) {
            return true;
        }
        // Codes are translated before stripping so & codes vanish too; "&7 0 " reduces to "0" and
        // counts as blank.
        String stripped = ChatColor.stripColor(
                ChatColor.translateAlternateColorCodes('&', rendered)).trim();
        return stripped.isEmpty() || stripped.equals("0") || stripped.equalsIgnoreCase("null");
    }

    /**
     * The delimiters are not paired, so %name}, {name% and {name} all count as tokens alongside
     * %name%.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("[%{][A-Za-z0-9_]+[%}]");

    /** True if {@code raw} contains at least one {@code %placeholder%} or {@code {placeholder}} token. */
    public static boolean hasPlaceholder(String raw) {
        return raw != null && PLACEHOLDER_PATTERN.matcher(raw).find();
    }

    /**
     * True when the template references placeholders AND every one of them resolves to a blank
     * value for {@code player}.
     */
    public boolean allPlaceholdersBlank(String raw, Player player) {
        if (raw == null) {
            return false;
        }
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(raw);
        boolean any = false;
        while (matcher.find()) {
            any = true;
            // Each token is rendered on its own through the full pipeline, so surrounding literal
            // text never affects the result.
            if (!isBlankValue(renderLine(matcher.group(), player))) {
                return false;
            }
        }
        // A template with no tokens returns false, never "all blank".
        return any;
    }

    /**
     * Replaces server-load tokens with formatted text:
     * <ul>
     *   <li>{@code %lucktab_tps%} → e.g. {@code 20.0}, {@code %lucktab_tps_colored%} → the same prefixed
     *   with {@code &a}/{@code &e}/{@code &c}</li>
     *   <li>{@code %lucktab_mspt%} → e.g. {@code 18.4}</li>
     * </ul>
     * TPS is the 1-minute value clamped to {@code 20.0}; when the server doesn't expose a value
     * {@code "-"} is shown instead.
     */
    public String serverLoadPlaceholders(String text) {
        double tps = tps();
        double mspt = mspt();
        // Locale.ROOT keeps the decimal point a dot under any server locale. The clamp affects
        // only the shown value; the color below uses the raw tps.
        String tpsValue = tps < 0 ? "-" : String.format(Locale.ROOT, "%.1f", Math.min(tps, 20.0D));
        String msptValue = mspt < 0 ? "-" : String.format(Locale.ROOT, "%.1f", mspt);
        // 19.0 and above is green, 15.0 up to 19.0 is yellow, and anything lower is red; an
        // unavailable value is gray.
        String tpsColor = tps < 0 ? "&7" : tps >= 19.0D ? "&a" : tps >= 15.0D ? "&e" : "&c";
        return text
                .replace("%lucktab_tps_colored%", tpsColor + tpsValue)
                .replace("%lucktab_tps%", tpsValue)
                .replace("%lucktab_mspt%", msptValue);
    }

    /** 1-minute TPS via Paper's {@code getTPS()}; {@code -1} when the server/fork doesn't expose it. */
    private static double tps() {
        try {
            return Bukkit.getServer().getTPS()[0];
        } catch (NoSuchMethodError | UnsupportedOperationException exception) {
            return -1.0D;
        }
    }

    /** Average tick time in ms via Paper's {@code getAverageTickTime()}; {@code -1} when unavailable. */
    private static double mspt() {
        try {
            return Bukkit.getServer().getAverageTickTime();
        } catch (NoSuchMethodError | UnsupportedOperationException exception) {
            return -1.0D;
        }
    }

    /** Resolves %lucktab_ping_colored% into the colored ping in ms, using the ping-colors thresholds. */
    public String pingColorPlaceholder(String text, Player player) {
        if (!text.contains("%lucktab_ping_colored%")) {
            return text;
        }
        int ping = player.getPing();
        int good = plugin.getConfig().getInt("ping-colors.good", 50);
        int medium = plugin.getConfig().getInt("ping-colors.medium", 100);
        // Both thresholds are inclusive: with the defaults, 50 ms is green, 51–100 ms is yellow
        // and 101 ms is red.
        String code = ping <= good ? "&a" : ping <= medium ? "&e" : "&c";
        return text.replace("%lucktab_ping_colored%", code + ping + "ms");
    }

    /** Replaces the plugin-owned rank placeholders with per-player values (gradient-animated). */
    public String rankPlaceholders(String text, Player player) {
        RankEntry entry = ranks.cached(player);
        // Prefix and suffix follow the viewer's frozen state, so a still player sees phase 0 here
        // as well. Read once, so both use the same phase.
        float offset = gradientOffset(player);
        String prefix = entry != null ? gradient(entry.prefix(), offset) : "";
        String suffix = entry != null ? gradient(entry.suffix(), offset) : "";
        String color = entry != null ? entry.color() : "";
        // With no cached entry, prefix, suffix and color become empty and the group falls back to
        // "default".
        String group = entry != null ? entry.group() : "default";
        return text
                .replace("%lucktab_rank%", prefix)
                .replace("%lucktab_prefix%", prefix)
                .replace("%lucktab_suffix%", suffix)
                .replace("%lucktab_color%", color)
                .replace("%lucktab_rank_display%", prefix + color + group + suffix);
    }

    public boolean placeholderApiPresent() {
        return placeholderApiPresent;
    }

    /** Converts hex and ampersand color codes into a legacy {@code §}-string. */
    public String parse(String text) {
        return hexToLegacy(text);
    }

    /**
     * Expands {@code <gradient:#AAAAAA:#BBBBBB>…</gradient>} into per-character {@code &#RRGGBB}
     * colors, oscillating between the two stops along a sine wave over the visible characters of
     * the span. Format codes found inside the span are repeated on every character; spans without
     * visible text are removed.
     *
     * @param text   raw input that may contain gradient tags
     * @param offset phase (0..1) by which the gradient has been shifted
     */
    public String gradient(String text, float offset) {
        if (text == null) {
            return "";
        }
        if (text.isEmpty() || !text.contains("<gradient:")) {
            return text;
        }

        Matcher m = GRADIENT_PATTERN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String startHex = m.group(1);
            String endHex = m.group(2);
            String inner = m.group(3);

            String formats = collectFormatCodes(inner);
            // Tags, hex colors and color/format codes are removed so only visible characters get
            // colored; formats come back per character from collectFormatCodes.
            String stripped = inner
                    .replaceAll("<[^>]+>", "")
                    .replaceAll("&#[A-Fa-f0-9]{6}", "")
                    .replaceAll("&[0-9a-fk-orA-FK-OR]", "");
            if (stripped.isEmpty()) {
                // A span with nothing visible is removed entirely, tags included.
                m.appendReplacement(out, "");
                continue;
            }

            String gradient = colorize(stripped, formats, startHex, endHex, offset);
            // quoteReplacement keeps any $ and \ in the text literal.
            m.appendReplacement(out, Matcher.quoteReplacement(gradient));
        }
        m.appendTail(out);
        return out.toString();
    }

    private String colorize(String text, String formats, String startHex, String endHex, float offset) {
        int r1 = hex(startHex, 0), g1 = hex(startHex, 2), b1 = hex(startHex, 4);
        int r2 = hex(endHex, 0), g2 = hex(endHex, 2), b2 = hex(endHex, 4);

        int len = text.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Math.max(len - 1, 1) avoids division by zero for a single character. With offset 0,
            // the first and last characters land at p = 0 and p = 1 → 0, giving t = 0.5, the
            // midpoint. The start color is reached at p = 0.75 and the end color at p = 0.25.
            float p = ((float) i / Math.max(len - 1, 1)) + offset;
            p = p % 1F;
            float t = (float) ((Math.sin(p * Math.PI * 2.0) + 1.0) / 2.0);

            // Since t stays within 0..1, each channel lies between the two stops; the clamp keeps
            // it within 0..255 in any case.
            int r = clamp((int) (r1 + t * (r2 - r1)));
            int g = clamp((int) (g1 + t * (g2 - g1)));
            int b = clamp((int) (b1 + t * (b2 - b1)));

            // Formats must follow the color code because a legacy color code resets formatting.
            sb.append(String.format("&#%02X%02X%02X", r, g, b)).append(formats).append(text.charAt(i));
        }
        return sb.toString();
    }

    private String collectFormatCodes(String inner) {
        StringBuilder fmt = new StringBuilder();
        Matcher fm = FORMAT_PATTERN.matcher(inner);
        while (fm.find()) {
            // Every format code in the span is kept, in order and with duplicates, except &r, which
            // would clear each character's color.
            if (!fm.group(1).equalsIgnoreCase("r")) {
                fmt.append("&").append(fm.group(1));
            }
        }
        return fmt.toString();
    }

    /**
     * Converts {@code &#RRGGBB} to {@code §x§r§r§g§g§b§b} and then translates
     * ampersand color codes. {@code null} → empty string.
     */
    public String hexToLegacy(String text) {
        if (text == null) {
            return "";
        }
        Matcher m = HEX_PATTERN.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String hex = m.group(1);
            StringBuilder replacement = new StringBuilder("§x");
            for (int j = 0; j < hex.length(); j++) {
                // Each digit gets its own §, so &#1A2B3C becomes §x§1§A§2§B§3§C and keeps the
                // digit case.
                replacement.append('§').append(hex.charAt(j));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
        }
        m.appendTail(sb);
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    private int hex(String s, int from) {
        // Reads two hex digits starting at from: for "FF8800", from 2 gives 0x88 = 136.
        return Integer.parseInt(s.substring(from, from + 2), 16);
    }

    private int clamp(int v) {
        return Math.min(255, Math.max(0, v));
    }
}
