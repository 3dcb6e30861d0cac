package de.garberel.luckTAB.display;

import de.garberel.luckTAB.text.TextRenderer;

import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.RenderType;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Shows a value beneath every player's name.
 *
 * <p>Two variants exist. The health variant shows each player's health. The
 * number variant uses a dummy objective and fills it with a rendered value
 * per player.
 */
public final class BelowNameDisplay {

    private static final String OBJECTIVE_NAME = "lucktab_below";
    private static final String TYPE_HEALTH = "health";

    private final Plugin plugin;
    private final TextRenderer text;
    /** Remembers which title is currently shown, to avoid needless updates. */
    private final Map<Scoreboard, String> titles = new WeakHashMap<>();

    /**
     * Creates the display.
     *
     * @param plugin the owning plugin
     * @param text   renders the title
     */
    public BelowNameDisplay(final Plugin plugin, final TextRenderer text) {
        this.plugin = plugin;
        this.text = text;
    }

    private ConfigurationSection config() {
        final ConfigurationSection section = plugin.getConfig().getConfigurationSection("below-name");
        // A missing section or enabled: false both count as off, and update then removes the
        // objective.
        return section != null && section.getBoolean("enabled", false) ? section : null;
    }

    /** Returns true when the feature is switched on. */
    public boolean enabled() {
        return config() != null;
    }

    /**
     * Refreshes the value below names for this observer.
     *
     * @param observer the player seeing the board
     * @param board    the board to write to
     */
    @SuppressWarnings("deprecation")
    public void update(final Player observer, final Scoreboard board) {
        final ConfigurationSection config = config();
        if (config == null) {
            remove(board);
            return;
        }

        // The type defaults to health. Any other value, compared ignoring case, selects the number
        // variant.
        final boolean health = TYPE_HEALTH.equalsIgnoreCase(config.getString("type", TYPE_HEALTH));
        final Objective objective = objective(board, config, observer, health);

        // The health variant needs no per-player scores, Minecraft fills them.
        if (health) {
            return;
        }

        final String value = config.getString("value", "0");
        // Scores are keyed by player name. Each target's value is rendered for that target, not
        // for the observer.
        for (final Player target : Bukkit.getOnlinePlayers()) {
            objective.getScore(target.getName()).setScore(number(value, target));
        }
    }

    /** Creates the objective, or updates its title when it already exists. */
    private Objective objective(
            final Scoreboard board, final ConfigurationSection config,
            final Player observer, final boolean health) {
        final String title = text.renderLine(config.getString("title", "&c❤"), observer);
        final Criteria criteria = health ? Criteria.HEALTH : Criteria.DUMMY;

        Objective objective = board.getObjective(OBJECTIVE_NAME);
        // Switching between health and custom requires a fresh objective.
        if (objective != null && !objective.getTrackedCriteria().equals(criteria)) {
            // Unregistering also drops every score held by the old objective.
            objective.unregister();
            objective = null;
        }

        if (objective == null) {
            // The objective name is fixed, so a board holds at most one below-name objective.
            objective = board.registerNewObjective(OBJECTIVE_NAME, criteria, title,
                    health ? RenderType.HEARTS : RenderType.INTEGER);
            objective.setDisplaySlot(DisplaySlot.BELOW_NAME);
            // The title is only recorded when it is set, so the cache matches what the board
            // shows.
            titles.put(board, title);
        } else if (!title.equals(titles.get(board))) {
            // Only update the display name when the rendered title changed.
            objective.setDisplayName(title);
            titles.put(board, title);
        }
        return objective;
    }

    /** Resolves the custom value to an integer score for one player. */
    private int number(final String raw, final Player target) {
        // The value is rendered for the target before it is parsed.
        final String rendered = ChatColor.stripColor(text.renderLine(raw, target)).trim();
        try {
            // Rounds to the nearest integer: "12.5" gives 13 and "7.2" gives 7.
            return (int) Math.round(Double.parseDouble(rendered));
        } catch (final NumberFormatException ignored) {
            // Text that is empty or not a number scores 0.
            return 0;
        }
    }

    /**
     * Removes the below-name objective from a board.
     *
     * @param board the board to clean
     */
    public void remove(final Scoreboard board) {
        // Dropping the cached title makes a re-created objective set its title again.
        titles.remove(board);
        final Objective objective = board.getObjective(OBJECTIVE_NAME);
        if (objective != null) {
            objective.unregister();
        }
    }
}
