/*
 * Turns the prefix and badge lists from the config into rank entries and matches players to them
 * through their LuckPerms groups. load builds fresh maps and swaps them in whole, so readers see
 * either the old set or the new one. lookup takes the configured rank with the lowest sort order
 * among the player's groups. In luckperms mode it keeps that rank's color and order but takes the
 * prefix and suffix from LuckPerms meta. refresh stores results per player; forget and clearCache
 * drop them.
 */
package de.garberel.luckTAB.rank;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class RankRegistry {

    private static final String SOURCE_LUCKPERMS = "luckperms";

    private static final int PREFIX_ENTRY_PARTS = 4;
    private static final int BADGE_ENTRY_PARTS = 2;

    private final LuckPerms luckPerms;
    private final Logger logger;

    /**
     * Keyed by trimmed group name in config order, which is also the order that fallback and
     * highestOf walk.
     */
    private volatile Map<String, RankEntry> ranks = Map.of();
    private volatile Map<String, String> badges = Map.of();
    /**
     * Only refresh writes this; cached and cachedOrLookup read it but do not store what they look
     * up.
     */
    private final Map<UUID, RankEntry> cache = new ConcurrentHashMap<>();
    /**
     * Written by every groupsOf call and read by badges.
     */
    private final Map<UUID, List<String>> groupCache = new ConcurrentHashMap<>();

    private volatile UnaryOperator<String> iconizer = text -> text;
    private volatile String badgeSeparator = "";
    private volatile String prefixSource = "lucktab";

    public RankRegistry(LuckPerms luckPerms, Logger logger) {
        this.luckPerms = luckPerms;
        this.logger = logger;
    }

    public void load(FileConfiguration config) {
        Map<String, RankEntry> newRanks = new LinkedHashMap<>();
        Map<String, String> newBadges = new LinkedHashMap<>();
        // Only the value "luckperms" changes behaviour; any other value takes the configured
        // prefixes.
        prefixSource = config.getString("prefix-source", "lucktab").toLowerCase();

        int order = 0;
        for (String entry : config.getStringList("prefixes")) {
            // The limit of 4 keeps extra semicolons in the color part: "admin;&c[A];;&c" gives
            // prefix "&c[A]", an empty suffix and color "&c". The order counter only counts
            // accepted lines, and a repeated group keeps its first map position but gets the later
            // order.
            String[] parts = entry.split(";", PREFIX_ENTRY_PARTS);
            if (parts.length < PREFIX_ENTRY_PARTS) {
                logger.warning("Malformed prefix entry (expected group;prefix;suffix;color): " + entry);
                continue;
            }
            newRanks.put(parts[0].trim(), new RankEntry(parts[0].trim(), parts[1].trim(), parts[2].trim(), parts[3].trim(), order++));
        }

        badgeSeparator = config.getString("badges.separator", "");
        for (String entry : config.getStringList("badges.groups")) {
            // The limit of 2 lets a badge itself contain semicolons.
            String[] parts = entry.split(";", BADGE_ENTRY_PARTS);
            if (parts.length < BADGE_ENTRY_PARTS) {
                logger.warning("Malformed badge entry (expected group;badge): " + entry);
                continue;
            }
            newBadges.put(parts[0].trim(), parts[1].trim());
        }

        this.ranks = Collections.unmodifiableMap(newRanks);
        this.badges = Collections.unmodifiableMap(newBadges);
    }

    public String badges(Player player) {
        if (badges.isEmpty()) return "";
        List<String> groups = groupCache.get(player.getUniqueId());
        // Badges follow the config order, not the player's group order; with "vip;V", "staff;S",
        // separator " " and both groups, the result is "V S".
        if (groups == null) groups = groupsOf(player);
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> badge : badges.entrySet()) {
            if (!groups.contains(badge.getKey())) continue;
            if (result.length() > 0) result.append(badgeSeparator);
            result.append(badge.getValue());
        }
        return result.toString();
    }

    public List<String> groupsOf(Player player) {
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        // An unloaded user is not cached, so the next call asks LuckPerms again.
        if (user == null) return List.of();
        List<String> groups = new ArrayList<>();
        // The primary group comes first, then each inheritance node on the user, without
        // duplicates.
        groups.add(user.getPrimaryGroup());
        for (InheritanceNode node : user.getNodes(NodeType.INHERITANCE)) {
            if (!groups.contains(node.getGroupName())) groups.add(node.getGroupName());
        }
        groupCache.put(player.getUniqueId(), groups);
        return groups;
    }

    public Collection<RankEntry> ranks() {
        return ranks.values();
    }

    /**
     * The ranks as they can appear in the tablist. In luckperms mode these are only the
     * ranks currently cached for players, one per team name; otherwise all configured ranks.
     */
    public Collection<RankEntry> displayRanks() {
        // Entries are merged by the team name with no hidden or afk marker, and the first cached
        // entry for a name is kept.
        if (!SOURCE_LUCKPERMS.equals(prefixSource)) return ranks.values();
        Map<String, RankEntry> byTeam = new LinkedHashMap<>();
        for (RankEntry entry : cache.values()) byTeam.putIfAbsent(entry.teamName(), entry);
        return byTeam.values();
    }

    public RankEntry byGroup(String group) {
        return ranks.get(group);
    }

    public RankEntry cached(Player player) {
        RankEntry entry = cache.get(player.getUniqueId());
        return entry != null ? entry : lookup(player);
    }

    public RankEntry cachedOrLookup(Player player) {
        RankEntry entry = cache.get(player.getUniqueId());
        return entry != null ? entry : lookup(player);
    }

    /**
     * A null result keeps any earlier cached entry in place.
     */
    public void refresh(Player player) {
        RankEntry entry = lookup(player);
        if (entry != null) cache.put(player.getUniqueId(), entry);
    }

    public RankEntry lookup(Player player) {
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null) return fallback();
        // Through groupsOf this also updates the group cache that badges reads.
        Set<String> groups = new HashSet<>(groupsOf(player));

        RankEntry best = highestOf(groups);
        // In this mode the best rank's configured text is used, or the last configured rank when
        // the player has no listed group.
        if (!SOURCE_LUCKPERMS.equals(prefixSource)) return iconize(best != null ? best : fallback());
        // A player in no configured group gets an entry for their primary group, sorted after
        // every configured rank. With 3 ranks its order is 3, so its team name starts "lt_003"
        // after orders 000 to 002.
        if (best == null) {
            RankEntry last = fallback();
            String color = last != null ? last.color() : "&7";
            best = new RankEntry(user.getPrimaryGroup(), "", "", color, ranks.size());
        }
        CachedMetaData meta = user.getCachedData().getMetaData();
        String prefix = meta.getPrefix() != null ? meta.getPrefix() : "";
        String suffix = meta.getSuffix() != null ? meta.getSuffix() : "";
        return iconize(new RankEntry(best.group(), prefix, suffix, best.color(), best.sortOrder()));
    }

    /**
     * Sets the function applied to the prefix and suffix of every looked-up rank.
     */
    public void setIconizer(UnaryOperator<String> iconizer) {
        this.iconizer = iconizer;
    }

    /**
     * Null passes through, so lookup can return null when no ranks are configured.
     */
    private RankEntry iconize(RankEntry entry) {
        if (entry == null) return null;
        return new RankEntry(entry.group(), iconizer.apply(entry.prefix()), iconizer.apply(entry.suffix()), entry.color(), entry.sortOrder());
    }

    /**
     * The lowest sort order wins, which is the group listed earliest under prefixes.
     */
    private RankEntry highestOf(Set<String> groups) {
        RankEntry best = null;
        for (RankEntry entry : ranks.values()) {
            if (groups.contains(entry.group()) && (best == null || entry.sortOrder() < best.sortOrder())) best = entry;
        }
        return best;
    }

    /**
     * The last rank in config order, or null when none are configured.
     */
    public RankEntry fallback() {
        RankEntry last = null;
        for (RankEntry entry : ranks.values()) last = entry;
        return last;
    }

    public void forget(UUID uuid) {
        cache.remove(uuid);
        groupCache.remove(uuid);
    }

    public void clearCache() {
        cache.clear();
        groupCache.clear();
    }
}
