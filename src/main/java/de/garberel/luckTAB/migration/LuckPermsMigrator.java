/*
 * Moves rank display data between the plugin's rank list and LuckPerms groups, in both directions.
 * The export walks a snapshot of the rank entries and turns each sort order into a weight. It then
 * clears prefix, suffix and weight nodes that earlier runs may have written on the matching group,
 * writes fresh ones and saves the group. The import loads all groups asynchronously, then rebuilds
 * the "prefixes" config list on the global scheduler, saves the config and reloads the rank
 * registry. Both directions report progress and final counts to the command sender.
 */
package de.garberel.luckTAB.migration;

import de.garberel.luckTAB.LuckTAB;
import de.garberel.luckTAB.rank.RankEntry;

import java.util.ArrayList;
import java.util.List;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;

import org.bukkit.command.CommandSender;

public final class LuckPermsMigrator {

    // Weight slot: HIGHEST rank → WEIGHT_TOP, each rank below is one step lower
    private static final int WEIGHT_TOP  = 200;
    /**
     * Sort order 0 gives weight 200 and sort order 5 gives 150; from sort order 19 on, every rank
     * gets the WEIGHT_MIN floor of 10.
     */
    private static final int WEIGHT_STEP = 10;
    private static final int WEIGHT_MIN  = 10;

    // Legacy priority that is cleaned up as well, so old entries don't accumulate
    private static final int LEGACY_PRIORITY = 100;

    private final LuckTAB plugin;
    private final LuckPerms luckPerms;

    public LuckPermsMigrator(LuckTAB plugin, LuckPerms luckPerms) {
        this.plugin = plugin;
        this.luckPerms = luckPerms;
    }

    // ── LuckTAB → LuckPerms ───────────────────────────────────────────────────

    public void toLuckPerms(CommandSender sender) {
        sender.sendMessage(plugin.text().parse("&6[LuckTAB] &eStarting migration to LuckPerms..."));

        int success = 0;
        int failed  = 0;

        // Iterates over a copy, so the loop works on a fixed snapshot of the registry.
        for (RankEntry entry : new ArrayList<>(plugin.ranks().ranks())) {
            Group group = luckPerms.getGroupManager().getGroup(entry.group());
            // Groups are never created here; a rank whose group is not known to the group manager
            // only counts as failed.
            if (group == null) {
                sender.sendMessage(plugin.text().parse("&c[LuckTAB] Group not found in LuckPerms: &f" + entry.group()));
                failed++;
                continue;
            }

            // For example, sort order 3 gives max(10, 200 - 30) = 170, and sort order 25 gives
            // max(10, -50) = 10.
            int weight = Math.max(WEIGHT_MIN, WEIGHT_TOP - entry.sortOrder() * WEIGHT_STEP);

            // Clear managed nodes at every migration weight AND legacy priority, and old weights
            clearManagedNodes(group);

            // An empty prefix writes no node, so after the clearing step the group keeps no prefix
            // at the managed weights.
            if (!entry.prefix().isEmpty()) {
                group.data().add(PrefixNode.builder(entry.prefix(), weight).build());
            }
            if (!entry.suffix().isEmpty()) {
                group.data().add(SuffixNode.builder(entry.suffix(), weight).build());
            }
            // The weight node is written even when both prefix and suffix are empty.
            group.data().add(WeightNode.builder(weight).build());

            // The future returned by saveGroup is not awaited, so "Migrated" is sent before the
            // save completes.
            luckPerms.getGroupManager().saveGroup(group);
            sender.sendMessage(plugin.text().parse("&a[LuckTAB] Migrated: &f" + entry.group()
                    + " &7weight: &e" + weight
                    + " &7prefix: &f" + entry.prefix()
                    + (entry.suffix().isEmpty() ? "" : " &7suffix: &f" + entry.suffix())));
            success++;
        }

        sender.sendMessage(plugin.text().parse("&6[LuckTAB] &eMigration complete! &a" + success
                + " &esucceeded, &c" + failed + " &efailed."));
        sender.sendMessage(plugin.text().parse("&6[LuckTAB] &eTip: Set &fprefix-source: luckperms &ein config.yml and reload."));
    }

    /**
     * Remove all PrefixNode/SuffixNode entries at any weight a migration can give (the target
     * weight among them) AND at the legacy priority (100), and every weight node, so that
     * repeated syncs never accumulate duplicates, even after the rank order changed.
     */
    private void clearManagedNodes(Group group) {
        // Only nodes whose value is true are removed, so negated prefix or suffix nodes survive.
        group.data().clear(node ->
                node.getType() == NodeType.PREFIX &&
                node.getValue() &&
                (managed(((PrefixNode) node).getPriority()) ||
                 ((PrefixNode) node).getPriority() == LEGACY_PRIORITY)
        );
        group.data().clear(node ->
                node.getType() == NodeType.SUFFIX &&
                node.getValue() &&
                (managed(((SuffixNode) node).getPriority()) ||
                 ((SuffixNode) node).getPriority() == LEGACY_PRIORITY)
        );
        // Removes every weight node on the group, whatever its value, including ones not written
        // by this class.
        group.data().clear(NodeType.WEIGHT::matches);
    }

    /** Whether a priority is one of the weights from WEIGHT_TOP down to WEIGHT_MIN. */
    private static boolean managed(int priority) {
        // For example, 150 is managed, while 155, 210 and 0 are not.
        return priority >= WEIGHT_MIN && priority <= WEIGHT_TOP && priority % WEIGHT_STEP == 0;
    }

    // ── LuckPerms → LuckTAB ───────────────────────────────────────────────────

    public void fromLuckPerms(CommandSender sender) {
        sender.sendMessage(plugin.text().parse("&6[LuckTAB] &eStarting migration from LuckPerms..."));

        // thenRun only fires if the load completes normally, and it may run off the main thread,
        // so the import is handed to the global scheduler before touching config.
        luckPerms.getGroupManager().loadAllGroups().thenRun(() -> {
            plugin.scheduler().runGlobal(() -> importGroups(sender));
        });
    }

    private void importGroups(CommandSender sender) {
        List<String> prefixes = new ArrayList<>();
        int imported = 0;
        int skipped  = 0;

        for (Group group : luckPerms.getGroupManager().getLoadedGroups()) {
            // Uses the resolved prefix from cached meta data, which can come from inheritance
            // rather than from the group's own nodes.
            String prefix = group.getCachedData().getMetaData().getPrefix();
            if (prefix == null || prefix.isEmpty()) {
                sender.sendMessage(plugin.text().parse("&7[LuckTAB] Skipped (no prefix): &f" + group.getName()));
                skipped++;
                continue;
            }

            String suffix = group.getCachedData().getMetaData().getSuffix();
            if (suffix == null) suffix = "";

            RankEntry existing = plugin.ranks().byGroup(group.getName());
            // Keeps the color of an already configured rank; groups new to the plugin get "&7".
            String color = existing != null ? existing.color() : "&7";

            prefixes.add(group.getName() + ";" + prefix + ";" + suffix + ";" + color);
            sender.sendMessage(plugin.text().parse("&a[LuckTAB] Imported: &f" + group.getName()
                    + " &7prefix: &f" + prefix));
            imported++;
        }

        // Replaces the whole list, so ranks whose group had no prefix disappear from the config.
        plugin.getConfig().set("prefixes", prefixes);
        plugin.saveConfig();
        // Reloads ranks from the in-memory config right away, but the reply still tells the user
        // to run reload to apply.
        plugin.ranks().load(plugin.getConfig());

        sender.sendMessage(plugin.text().parse("&6[LuckTAB] &eMigration complete! &a" + imported
                + " &eimported, &7" + skipped + " &eskipped (no prefix)."));
        sender.sendMessage(plugin.text().parse("&6[LuckTAB] &eConfig saved. Use &f/lucktab reload &eto apply."));
    }
}
