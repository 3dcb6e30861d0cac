package de.garberel.luckTAB.display;

import de.garberel.luckTAB.rank.RankEntry;
import de.garberel.luckTAB.rank.RankRegistry;
import de.garberel.luckTAB.text.TextRenderer;
import de.garberel.luckTAB.util.Afk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Renders ranks onto scoreboard teams.
 *
 * <p>Every display rank gets four teams, one per combination of hidden name tag and AFK
 * tag. The team names come from {@link RankEntry#teamName(boolean, boolean)}; the
 * character at index 6 marks the variant ('b' and 'd' hide the name tag).
 */
public final class TeamDisplay {

    /** Name prefix shared by all teams this class manages. */
    public static final String TEAM_PREFIX = "lt_";

    private final Plugin plugin;
    private final TextRenderer text;
    private final RankRegistry ranks;

    /**
     * Prefix/suffix already written to a scoreboard, so {@link #updatePrefixes} only
     * writes teams that actually change. Weak keys, so scoreboards that are no longer
     * used can be collected.
     */
    private final Map<Scoreboard, Map<String, String[]>> sent = new WeakHashMap<>();

    public TeamDisplay(Plugin plugin, TextRenderer text, RankRegistry ranks) {
        this.plugin = plugin;
        this.text = text;
        this.ranks = ranks;
    }

    /** Creates the per-rank teams and rewrites their prefix/suffix (live colour transitions). */
    public void updatePrefixes(Predicate<Player> due) {
        // Nobody online means no boards to update, so rendering is skipped entirely.
        if (Bukkit.getOnlinePlayers().isEmpty()) return;

        // Each set is rendered at most once per call and shared by every viewer of that kind, so N
        // viewers cost two renders at most.
        Map<String, String[]> moving = null;
        Map<String, String[]> still = null;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            Scoreboard board = viewer.getScoreboard();
            // Viewers without a board or not yet due keep their last written values.
            if (board == null || !due.test(viewer)) continue;

            Map<String, String[]> rendered;
            if (text.isStill(viewer)) {
                // Still viewers always get gradient offset 0, so their text does not animate.
                rendered = still != null ? still : (still = renderAll(0));
            } else {
                rendered = moving != null ? moving : (moving = renderAll(text.gradientOffset()));
            }
            apply(board, rendered);
        }
    }

    private Map<String, String[]> renderAll(float offset) {
        Map<String, String[]> rendered = new HashMap<>();
        for (RankEntry rank : ranks.displayRanks()) {
            rendered.putAll(variants(rank, offset));
        }
        return rendered;
    }

    private void apply(Scoreboard board, Map<String, String[]> rendered) {
        // The cache is per scoreboard, because each board holds its own team objects.
        Map<String, String[]> last = sent.computeIfAbsent(board, k -> new HashMap<>());

        for (Map.Entry<String, String[]> entry : rendered.entrySet()) {
            String name = entry.getKey();
            String[] desired = entry.getValue(); // [prefix, suffix]

            Team team = board.getTeam(name);
            if (team == null) {
                team = createTeam(board, name);
                // A missing team means it was removed since the last write, so any cached value
                // would suppress the first prefix/suffix write.
                last.remove(name); // a fresh team knows nothing yet
            }

            String[] sentBefore = last.get(name);
            // Skipping leaves `last` untouched, so once the team gains members the next call
            // compares against what was really written and catches up.
            if (sentBefore != null && team.getSize() == 0) {
                // Already written once and nobody is on this team: skip the update.
                continue;
            }

            // Only write values that really changed.
            if (sentBefore == null || !sentBefore[0].equals(desired[0])) team.setPrefix(desired[0]);
            if (sentBefore == null || !sentBefore[1].equals(desired[1])) team.setSuffix(desired[1]);
            // The array is compared by content next time, so a newly rendered but equal array
            // causes no write.
            last.put(name, desired);
        }
    }

    /**
     * Makes {@code viewer} see the correct teams for everybody. Falls back to the main
     * scoreboard if the viewer has none.
     */
    public void updateSortingFor(Player viewer) {
        Scoreboard board = viewer.getScoreboard();
        // Without this fallback, a viewer without a board would get no teams.
        if (board == null) board = Bukkit.getScoreboardManager().getMainScoreboard();
        // The teams must exist first, because assignTeam does nothing when its target team is
        // missing.
        ensureTeams(board, viewer);
        for (Player target : Bukkit.getOnlinePlayers()) {
            assignTeam(board, target);
        }
    }

    /** Registers a player in the correct team on every online player's scoreboard. */
    public void assignEverywhere(Player player) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            Scoreboard board = viewer.getScoreboard();
            if (board == null) continue;
            ensureTeams(board, viewer);
            assignTeam(board, player);
        }
    }

    private void ensureTeams(Scoreboard board, Player viewer) {
        // Uses the viewer's own gradient offset, unlike updatePrefixes, which shares one offset
        // per still or moving group.
        apply(board, renderAll(text.gradientOffset(viewer)));
    }

    /**
     * The four team variants of one rank: name tag hidden or shown, AFK tag or not.
     * The AFK variants carry the AFK tag in front of the prefix.
     */
    private Map<String, String[]> variants(RankEntry rank, float offset) {
        String prefix = text.parse(text.gradient(rank.prefix(), offset));
        String suffix = text.parse(text.gradient(rank.suffix(), offset));
        // The AFK tag is parsed on its own and then put in front of the already parsed prefix.
        String afkPrefix = text.parse(text.afkTag()) + prefix;

        Map<String, String[]> variants = new HashMap<>();
        for (boolean hidden : new boolean[]{false, true}) {
            for (boolean afk : new boolean[]{false, true}) {
                variants.put(rank.teamName(hidden, afk), new String[]{afk ? afkPrefix : prefix, suffix});
            }
        }
        return variants;
    }

    /** Moves a player onto the team matching their current name-tag visibility and AFK state. */
    public void assignTeam(Scoreboard board, Player player) {
        RankEntry rank = ranks.cached(player);
        // A player whose rank is not cached stays in whatever team they are in now.
        if (rank == null) return;

        String teamName = rank.teamName(hideNameTag(player), showAfk(player));
        Team targetTeam = board.getTeam(teamName);

        // Missing team or already on the right team: nothing to do.
        if (targetTeam == null || targetTeam.hasEntry(player.getName())) return;

        // At most one lt_ team may contain the player — purge anywhere, then place.
        removeEntry(board, player.getName());
        targetTeam.addEntry(player.getName());
    }

    /**
     * Whether {@code player} should be hidden from name tags, as configured in the
     * {@code nametags} section.
     */
    public boolean hideNameTag(Player player) {
        ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("nametags");
        if (cfg == null) return false;

        // Checks run in order: hidden world, then sneaking, then permission. An empty permission
        // never hides.
        if (cfg.getStringList("hidden-worlds").contains(player.getWorld().getName())) return true;
        if (cfg.getBoolean("hide-on-sneak", false) && player.isSneaking()) return true;

        String perm = cfg.getString("hidden-permission", "");
        return !perm.isEmpty() && player.hasPermission(perm);
    }

    /**
     * Whether {@code player} is shown as AFK here — one decision used for the team
     * splitting, so team and prefix can never disagree.
     */
    public boolean showAfk(Player player) {
        // Both switches default to true. The AFK state itself is only read when both are on.
        return plugin.getConfig().getBoolean("afk.name-tag", true)
                && plugin.getConfig().getBoolean("afk.enabled", true)
                && Afk.isAfk(player);
    }

    // ------------------------------------------------------------------
    // team removal
    // ------------------------------------------------------------------

    /** Removes a name from every {@code lt_} team on the given scoreboard. */
    public void removeEntry(Scoreboard board, String entry) {
        // Iterates a copy so the loop does not walk the scoreboard's live team collection while
        // entries change.
        for (Team team : new HashSet<>(board.getTeams())) {
            if (team.getName().startsWith(TEAM_PREFIX) && team.hasEntry(entry)) {
                team.removeEntry(entry);
            }
        }
    }

    /** Removes a name from every {@code lt_} team on every online player's scoreboard. */
    public void removeEntryEverywhere(String entry) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            removeEntry(viewer.getScoreboard(), entry);
        }
    }

    /** Drops every {@code lt_} team from a scoreboard. */
    public void unregisterTeams(Scoreboard board) {
        // Dropping the cache means teams created later on this board are written in full.
        sent.remove(board);
        // The copy is required, because unregister removes teams from the set being iterated.
        for (Team team : new HashSet<>(board.getTeams())) {
            if (team.getName().startsWith(TEAM_PREFIX)) team.unregister();
        }
    }

    // ------------------------------------------------------------------
    // internals
    // ------------------------------------------------------------------

    private Team createTeam(Scoreboard board, String name) {
        Team team = board.registerNewTeam(name);

        // Hidden variants are always NEVER. The configured visibility applies only to the shown
        // variants.
        team.setOption(Team.Option.NAME_TAG_VISIBILITY,
                isHiddenTeam(name) ? Team.OptionStatus.NEVER
                        : option("nametags.visibility", Team.OptionStatus.ALWAYS));
        team.setOption(Team.Option.COLLISION_RULE,
                option("nametags.collision", Team.OptionStatus.NEVER));
        return team;
    }

    /**
     * Whether a team hides the name tag — the 'b' and 'd' variants, read from the
     * character at index 6 of the team name.
     */
    private boolean isHiddenTeam(String teamName) {
        // Index 6 is the seventh character. Names of six characters or fewer count as shown.
        char flag = teamName.length() > 6 ? teamName.charAt(6) : 'a';
        return flag == 'b' || flag == 'd';
    }

    private Team.OptionStatus option(String path, Team.OptionStatus fallback) {
        String raw = plugin.getConfig().getString(path, "");
        if (raw == null || raw.isEmpty()) return fallback;
        try {
            // Config spelling is normalised, e.g. "for-other-teams" becomes FOR_OTHER_TEAMS.
            return Team.OptionStatus.valueOf(raw.toUpperCase(Locale.ROOT).replace("-", "_"));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown value for " + path + ": " + raw
                    + " (expected ALWAYS, NEVER, FOR_OTHER_TEAMS or FOR_OWN_TEAM)");
            return fallback;
        }
    }
}
