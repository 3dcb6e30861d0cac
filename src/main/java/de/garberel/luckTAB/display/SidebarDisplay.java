package de.garberel.luckTAB.display;

import de.garberel.luckTAB.text.PaperText;
import de.garberel.luckTAB.text.TextRenderer;
import de.garberel.luckTAB.util.Toggles;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.RenderType;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Builds a personal sidebar scoreboard per player.
 *
 * Layout is derived from config + current player data each update:
 * empty placeholders hide their lines, the visible order is re-applied with
 * descending scores, and lines are only touched when their rendered
 * content actually changed.
 */
public final class SidebarDisplay {

    /** Lower bound for a single page, in ticks. */
    private static final int MIN_PAGE_TICKS = 20;
    /** Page interval in ticks when none is configured. */
    private static final int DEFAULT_PAGE_TICKS = 200;

    private static final String OBJECTIVE_NAME = "lucktab_sidebar";
    private static final String ROW_TEAM_PREFIX = "lt_row_";
    private static final int LEGACY_PREFIX_LIMIT = 64;

    private final Plugin plugin;
    private final TextRenderer text;
    private final Toggles toggles;
    private final boolean componentScores;
    private final boolean numberFormats;
    private final Map<UUID, Scoreboard> boards = new ConcurrentHashMap<>();
    private final Map<UUID, List<String>> lineKeys = new ConcurrentHashMap<>();
    private final Map<String, String> lineCache = new ConcurrentHashMap<>();
    private final Map<UUID, String> shortIds = new ConcurrentHashMap<>();
    private final Map<UUID, String> titles = new ConcurrentHashMap<>();
    private final Map<String, String> numberCache = new ConcurrentHashMap<>();
    private final Set<UUID> numbersHidden = ConcurrentHashMap.newKeySet();

    public SidebarDisplay(Plugin plugin, TextRenderer text, Toggles toggles,
                          boolean componentScores, boolean numberFormats) {
        this.plugin = plugin;
        this.text = text;
        this.toggles = toggles;
        this.componentScores = componentScores;
        this.numberFormats = numberFormats;
    }

    /**
     * Resolves the design a player should see this tick, with its current page
     * applied; null when the sidebar is disabled or no design matches.
     */
    ConfigurationSection design(Player player) {
        // A missing "enabled" key counts as enabled.
        ConfigurationSection sidebar = plugin.getConfig().getConfigurationSection("scoreboard");
        if (sidebar == null || !sidebar.getBoolean("enabled", true)) {
            return null;
        }
        ConfigurationSection designs = sidebar.getConfigurationSection("designs");
        if (designs == null) {
            // Without a "designs" section, the scoreboard section itself is the design.
            return page(sidebar);
        }
        return page(Designs.select(designs, player));
    }

    private ConfigurationSection page(ConfigurationSection design) {
        if (design == null) {
            return null;
        }
        List<Map<?, ?>> pages = design.getMapList("pages");
        if (pages.isEmpty()) {
            return design;
        }
        // The interval is clamped to at least 20 ticks. Example: interval 200 with 3 pages at tick
        // 650 gives 650 / 200 = 3, and 3 % 3 = 0, so page 0.
        int interval = Math.max(MIN_PAGE_TICKS, design.getInt("page-interval", DEFAULT_PAGE_TICKS));
        Map<?, ?> current = pages.get((int) ((text.tick() / interval) % pages.size()));
        MemoryConfiguration view = new MemoryConfiguration();
        // Copies the design's shared keys but not its own "pages" or "lines". The current page's
        // keys are written afterwards and override anything copied.
        for (String key : design.getKeys(false)) {
            if (!key.equals("pages") && !key.equals("lines")) {
                view.set(key, design.get(key));
            }
        }
        for (Map.Entry<?, ?> entry : current.entrySet()) {
            view.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        return view;
    }

    public Scoreboard board(Player player) {
        // One board per player, created on first use and kept until forget.
        return boards.computeIfAbsent(player.getUniqueId(),
                uuid -> Bukkit.getScoreboardManager().getNewScoreboard());
    }

    public void update(Player player) {
        Scoreboard board = board(player);
        ConfigurationSection design = design(player);
        // Hiding still assigns the player's own board, just without the objective.
        if (design == null || toggles.hidden(player.getUniqueId())) {
            hide(board, player);
            return;
        }
        List<String> lines = visibleLines(design, player);
        int total = lines.size();
        String sid = shortId(player.getUniqueId());
        Objective objective = objective(board, design, player, total, sid);
        List<String> keys = keys(player.getUniqueId(), total, sid);
        List<String> numbers = design.getStringList("numbers");
        for (int i = 0; i < total; i++) {
            String key = keys.get(i);
            Score score = objective.getScore(entry(key, i));
            // Scores are set on every update, even when the text is unchanged. total - i puts the
            // first line highest.
            score.setScore(total - i);
            applyNumberFormat(score, key, numbers, i);
            if (componentScores) {
                updateComponentLine(score, key, lines.get(i));
            } else {
                updateLegacyLine(board, key, sid, i, lines.get(i));
            }
        }
        // Runs after all visible lines are written, so only keys at index total and above are
        // dropped.
        removeSurplusLines(board, keys, total, sid);
        show(player, board);
    }

    /** Sets a player's scoreboard only when it differs from the current one. */
    private void show(Player player, Scoreboard board) {
        // Compared by reference, because each player's board is a distinct instance.
        if (player.getScoreboard() != board) {
            player.setScoreboard(board);
        }
    }

    /**
     * Lines rendered for this player right now. Lines whose placeholders are
     * all blank are left out when "hide-empty-lines" is on for the design
     * (falling back to the global setting).
     */
    List<String> visibleLines(ConfigurationSection design, Player player) {
        boolean hideEmpty = design.getBoolean("hide-empty-lines",
                plugin.getConfig().getBoolean("scoreboard.hide-empty-lines", true));
        List<String> rendered = new ArrayList<>();
        for (String raw : design.getStringList("lines")) {
            String line = text.renderLine(raw, player);
            // The blank check looks at the raw line's placeholders, not the rendered text.
            if (hideEmpty && text.allPlaceholdersBlank(raw, player)) {
                continue;
            }
            rendered.add(line);
        }
        return rendered;
    }

    private void hide(Scoreboard board, Player player) {
        Objective objective = board.getObjective(OBJECTIVE_NAME);
        if (objective != null) {
            objective.unregister();
        }
        dropState(player.getUniqueId());
        show(player, board);
    }

    /** Forgets what was last published, so the next show re-sends everything. */
    private void dropState(UUID uuid) {
        lineKeys.remove(uuid);
        titles.remove(uuid);
        numbersHidden.remove(uuid);
        // Short ids are always 8 hex digits, so the prefix "lt_<sid>_" matches only this player's
        // keys.
        String own = lineKey(shortId(uuid), "");
        lineCache.keySet().removeIf(key -> key.startsWith(own));
        numberCache.keySet().removeIf(key -> key.startsWith(own));
    }

    /**
     * Applies a per-line number format override, only when it differs from
     * the last one applied to that line.
     */
    private void applyNumberFormat(Score score, String key, List<String> numbers, int index) {
        if (!numberFormats) {
            return;
        }
        // "\0" marks "no override", so switching between a format and none is detected as a change.
        String wanted = index < numbers.size() ? text.parse(numbers.get(index)) : "\0";
        // put returns the previous value, so the comparison and the cache update happen in one
        // step.
        if (wanted.equals(numberCache.put(key, wanted))) {
            return;
        }
        if (index < numbers.size()) {
            PaperText.fixedNumber(score, wanted);
        } else {
            // No format of its own: the objective's hide-numbers setting decides.
            score.numberFormat(null);
        }
    }

    private Objective objective(Scoreboard board, ConfigurationSection design, Player player,
                                int total, String sid) {
        String title = text.renderLine(design.getString("title", "&6&lServer"), player);
        UUID uuid = player.getUniqueId();
        Objective objective = board.getObjective(OBJECTIVE_NAME);
        if (objective == null) {
            // A fresh objective has no lines, titles or formats yet, so all cached state must be
            // dropped to force a full write.
            dropState(uuid);
            objective = board.registerNewObjective(OBJECTIVE_NAME, Criteria.DUMMY, title, RenderType.INTEGER);
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            titles.put(uuid, title);
            if (!componentScores) {
                // Pre-register entries in display order.
                for (int i = 0; i < total; i++) {
                    objective.getScore(entry(lineKey(sid, i), i)).setScore(total - i);
                }
            }
        } else if (!title.equals(titles.get(uuid))) {
            objective.setDisplayName(title);
            titles.put(uuid, title);
        }
        // add returns true only the first time, so numbers are hidden once per objective until the
        // state is dropped.
        if (numberFormats && hideNumbers(design) && numbersHidden.add(uuid)) {
            PaperText.hideNumbers(objective);
        } else if (numberFormats && !hideNumbers(design) && objective.numberFormat() != null) {
            // Hiding is no longer wanted, so the numbers come back.
            numbersHidden.remove(uuid);
            objective.numberFormat(null);
        }
        return objective;
    }

    private boolean hideNumbers(ConfigurationSection design) {
        return design.getBoolean("hide-numbers",
                plugin.getConfig().getBoolean("scoreboard.hide-numbers", true));
    }

    private List<String> keys(UUID uuid, int total, String sid) {
        List<String> keys = lineKeys.computeIfAbsent(uuid, id -> {
            List<String> created = new ArrayList<>();
            for (int i = 0; i < total; i++) {
                created.add(lineKey(sid, i));
            }
            return created;
        });
        // Keys are appended by position, so keys.get(i) is always lineKey(sid, i).
        while (keys.size() < total) {
            keys.add(lineKey(sid, keys.size()));
        }
        return keys;
    }

    /** Sets the score's display name when the rendered line changed. */
    private void updateComponentLine(Score score, String key, String rendered) {
        if (rendered.equals(lineCache.get(key))) {
            return;
        }
        lineCache.put(key, rendered);
        PaperText.scoreName(score, rendered);
    }

    /**
     * Caches by rendered string; the prefix limit is applied at write time.
     */
    private void updateLegacyLine(Scoreboard board, String key, String sid, int index, String rendered) {
        if (rendered.equals(lineCache.get(key))) {
            return;
        }
        lineCache.put(key, rendered);
        // One team per row index. The entry stays fixed and shows nothing, and the visible text
        // comes from the team prefix.
        String teamId = ROW_TEAM_PREFIX + sid + "_" + index;
        Team team = board.getTeam(teamId);
        if (team == null) {
            team = board.registerNewTeam(teamId);
        }
        String prefix = rendered;
        // Example: a 70-character line keeps only its first 64 characters.
        if (prefix.length() > LEGACY_PREFIX_LIMIT) {
            prefix = prefix.substring(0, LEGACY_PREFIX_LIMIT);
        }
        team.setPrefix(prefix);
        String entry = entry(key, index);
        if (!team.hasEntry(entry)) {
            team.addEntry(entry);
        }
    }

    private void removeSurplusLines(Scoreboard board, List<String> keys, int total, String sid) {
        // Each surplus key loses its cached text and format, its row team and its score.
        for (int i = total; i < keys.size(); i++) {
            lineCache.remove(keys.get(i));
            numberCache.remove(keys.get(i));
            if (!componentScores) {
                Team team = board.getTeam(ROW_TEAM_PREFIX + sid + "_" + i);
                if (team != null) {
                    team.unregister();
                }
            }
            board.resetScores(entry(keys.get(i), i));
        }
        if (keys.size() > total) {
            // Trims the cached list in lineKeys itself, so the next update sees the shorter size.
            keys.subList(total, keys.size()).clear();
        }
    }

    /** Drops every cached reference to a player. */
    public void forget(UUID uuid) {
        boards.remove(uuid);
        dropState(uuid);
        // Must come after dropState, which calls shortId and would otherwise create the id again.
        shortIds.remove(uuid);
    }

    /** Clears the derived-state caches. */
    public void clearCaches() {
        // Boards, objectives, short ids and line keys stay, so lines dropped from the config are
        // still removed. Every line, title and number format is written again on the next update.
        lineCache.clear();
        titles.clear();
        numberCache.clear();
        numbersHidden.clear();
    }

    public Iterable<Scoreboard> boards() {
        return boards.values();
    }

    private String lineKey(String sid, Object index) {
        return "lt_" + sid + "_" + index;
    }

    /**
     * The score entry of a line: its key with component scores, otherwise only the colour codes of
     * the index's hex digits and a reset, so nothing shows after the team prefix.
     */
    private String entry(String key, int index) {
        if (componentScores) {
            return key;
        }
        StringBuilder entry = new StringBuilder();
        for (char digit : Integer.toHexString(index).toCharArray()) {
            entry.append('§').append(digit);
        }
        return entry.append("§r").toString();
    }

    private String shortId(UUID uuid) {
        return shortIds.computeIfAbsent(uuid, id -> {
            // Example: a hash of -1 gives "ffffffff". On a clash with another player's id, the
            // seed is incremented, wrapping to "00000000", until the id is unused.
            int seed = id.hashCode();
            String candidate = String.format("%08x", seed);
            while (shortIds.containsValue(candidate)) {
                candidate = String.format("%08x", ++seed);
            }
            return candidate;
        });
    }
}
