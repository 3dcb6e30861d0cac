package de.garberel.luckTAB.display;

import de.garberel.luckTAB.util.Bedrock;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Picks the design that applies to a given player.
 *
 * <p>Every declared property narrows the match and adds to the score. Platform
 * is a hard requirement like world and permission, so a design flagged
 * {@code bedrock} never shows on a PC client. The highest-scoring matching
 * design wins, {@code default} is the lowest-scoring fallback.
 */
public final class Designs {

    private static final String DEFAULT_DESIGN = "default";

    /** Score weight of a matching declared world. */
    private static final int WORLD_MATCH_WEIGHT = 1000;

    /** Score weight of a matching declared permission. */
    private static final int PERMISSION_MATCH_WEIGHT = 1000;

    /** Score weight of a matching declared platform. */
    private static final int PLATFORM_MATCH_WEIGHT = 1000;

    /** Prevents instantiation of this utility class. */
    private Designs() {
    }

    /**
     * Selects the matching design for a player.
     *
     * @param designs the designs section, or null when none are defined
     * @param player  the player to select a design for
     * @return the best matching design, or null when nothing matches
     */
    public static ConfigurationSection select(
            final ConfigurationSection designs, final Player player) {
        if (designs == null) {
            return null;
        }

        ConfigurationSection best = null;
        // Starting at MIN_VALUE with a strict comparison means a non-matching design can never be
        // chosen. On equal scores the first key in iteration order wins.
        int bestScore = Integer.MIN_VALUE;
        for (final String key : designs.getKeys(false)) {
            final ConfigurationSection design = designs.getConfigurationSection(key);
            if (design == null) {
                continue;
            }
            final int score = score(key, design, player);
            if (score > bestScore) {
                bestScore = score;
                best = design;
            }
        }
        // Null when nothing matches, including when no "default" design exists.
        return best;
    }

    /** Scores one design for the player, or {@link Integer#MIN_VALUE} when it does not match. */
    private static int score(final String key, final ConfigurationSection design, final Player player) {
        // Platform is a hard requirement: a bedrock-only design must never
        // show on a PC client, even when other conditions match.
        final String platform = design.getString("platform", "");
        // A missing or empty platform, or "all", accepts every client. Any other value except
        // "bedrock" requires a non-Bedrock client.
        final boolean platformDeclared = platform != null && !platform.isEmpty()
                && !platform.equalsIgnoreCase("all");
        if (platformDeclared && Bedrock.is(player) != platform.equalsIgnoreCase("bedrock")) {
            return Integer.MIN_VALUE;
        }

        final String permission = design.getString("permission");
        final boolean permissionDeclared = permission != null && !permission.isEmpty();
        if (permissionDeclared && !player.hasPermission(permission)) {
            return Integer.MIN_VALUE;
        }

        final List<String> worlds = design.getStringList("worlds");
        final boolean worldDeclared = !worlds.isEmpty();
        // The design key counts as a world name only when no worlds list is declared.
        final boolean worldMatches = worlds.contains(player.getWorld().getName())
                || (!worldDeclared && key.equals(player.getWorld().getName()));
        if (worldDeclared && !worldMatches) {
            return Integer.MIN_VALUE;
        }

        // A design with no matching condition only qualifies if it is "default", at a fixed -1
        // that ignores its priority.
        if (!permissionDeclared && !worldMatches && !platformDeclared) {
            return key.equals(DEFAULT_DESIGN) ? -1 : Integer.MIN_VALUE;
        }

        // Priority is added on top of the weights, e.g. priority 5 with world and permission gives
        // 2005, while priority 1500 with a world alone gives 2500 and wins.
        int score = design.getInt("priority", 0);
        if (worldMatches) {
            score += WORLD_MATCH_WEIGHT;
        }
        if (permissionDeclared) {
            score += PERMISSION_MATCH_WEIGHT;
        }
        if (platformDeclared) {
            score += PLATFORM_MATCH_WEIGHT;
        }
        return score;
    }
}
