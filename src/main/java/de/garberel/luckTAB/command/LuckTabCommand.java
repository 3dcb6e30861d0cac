/*
 * Parses /lucktab arguments, sends each sub-command to a private handler, and completes the first
 * argument plus the second one for migrate, setprefix and setsuffix. Both entry points require
 * lucktab.use, and most handlers then check a permission of their own. The prefix and suffix
 * editors rewrite the prefixes list in the plugin config, save it and reload the plugin, while
 * migrate passes the work to the migrator given at construction. Every reply goes through the
 * plugin's text parser, so &-colour codes render.
 */
package de.garberel.luckTAB.command;

import de.garberel.luckTAB.LuckTAB;
import de.garberel.luckTAB.migration.LuckPermsMigrator;
import de.garberel.luckTAB.rank.RankEntry;
import de.garberel.luckTAB.util.Benchmark;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Handles the {@code /lucktab} command and its tab completions.
 */
public final class LuckTabCommand implements TabExecutor {

    /**
     * Offered in this order when completing the first argument; onCommand matches the same names
     * after lowercasing.
     */
    private static final List<String> SUB_COMMANDS = List.of(
            "reload", "migrate", "toggle", "setprefix", "setsuffix", "benchmark", "icons");
    private static final List<String> DIRECTIONS = List.of("to-luckperms", "from-luckperms");
    /**
     * Compared with the raw builder length, colour codes included, so a visible chat line is
     * shorter than this.
     */
    private static final int ICONS_LINE_LENGTH = 90;

    private final LuckTAB plugin;
    private final LuckPermsMigrator migrator;

    /**
     * Creates the command handler.
     *
     * @param plugin   the owning plugin
     * @param migrator the migration tool
     */
    public LuckTabCommand(final LuckTAB plugin, final LuckPermsMigrator migrator) {
        this.plugin = plugin;
        this.migrator = migrator;
    }

    @Override
    public boolean onCommand(
            final CommandSender sender, final Command command,
            final String label, final String[] args) {
        // Returning true even when access is denied keeps Bukkit from printing the command's usage
        // text.
        if (!sender.hasPermission("lucktab.use")) {
            deny(sender);
            return true;
        }
        // No argument gives the empty string, which falls through to the usage list.
        final String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> reload(sender);
            case "toggle" -> toggle(sender);
            case "benchmark" -> benchmark(sender);
            case "icons" -> icons(sender);
            // A missing direction becomes the empty string, which migrate answers with its own
            // usage line.
            case "migrate" -> migrate(sender, args.length > 1 ? args[1] : "");
            // The number is the index of the field inside a semicolon-separated prefixes entry: 1
            // is the prefix, 2 the suffix.
            case "setprefix" -> setField(sender, args, 1, "prefix");
            case "setsuffix" -> setField(sender, args, 2, "suffix");
            default -> sendUsage(sender);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(
            final CommandSender sender, final Command command,
            final String label, final String[] args) {
        if (!sender.hasPermission("lucktab.use")) {
            return List.of();
        }
        // Bukkit passes the argument being typed as the last element, so length 1 means the
        // sub-command itself is being typed.
        if (args.length == 1) {
            return matching(SUB_COMMANDS, args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("migrate")) {
            return matching(DIRECTIONS, args[1]);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("setprefix")
                || args[0].equalsIgnoreCase("setsuffix"))) {
            // Group names come from the currently loaded ranks, so a group added by setField
            // appears here only after its reload.
            return matching(groups(), args[1]);
        }
        return List.of();
    }

    /**
     * Keeps rank order and any duplicate group names as they are.
     */
    private List<String> groups() {
        final List<String> groups = new ArrayList<>();
        for (final RankEntry entry : plugin.ranks().ranks()) {
            groups.add(entry.group());
        }
        return groups;
    }

    /**
     * Matching ignores case, but results keep the option's own casing; an empty typed text matches
     * every option.
     */
    private List<String> matching(final List<String> options, final String typed) {
        final String prefix = typed.toLowerCase(Locale.ROOT);
        final List<String> matches = new ArrayList<>();
        for (final String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                matches.add(option);
            }
        }
        return matches;
    }

    private void reload(final CommandSender sender) {
        // Needs lucktab.reload in addition to lucktab.use, which onCommand already checked.
        if (!sender.hasPermission("lucktab.reload")) {
            deny(sender);
            return;
        }
        plugin.reload();
        sender.sendMessage(plugin.text().parse("&aLuckTAB configuration reloaded successfully."));
    }

    private void toggle(final CommandSender sender) {
        // Only players are checked for lucktab.toggle; other senders always get the players-only
        // message instead.
        if (sender instanceof Player player) {
            if (!sender.hasPermission("lucktab.toggle")) {
                deny(sender);
                return;
            }
            plugin.toggleSidebar(player);
            return;
        }
        sender.sendMessage(plugin.text().parse("&cOnly players have a scoreboard to toggle."));
    }

    /**
     * Lists the available icons.
     */
    private void icons(final CommandSender sender) {
        if (!sender.hasPermission("lucktab.icons")) {
            deny(sender);
            return;
        }
        final Map<String, String> icons = plugin.text().icons().all();
        if (icons.isEmpty()) {
            sender.sendMessage(plugin.text().parse(
                    "&6LuckTAB &7- no icons defined. Add some to the icons section."));
            return;
        }
        sender.sendMessage(plugin.text().parse(
                "&6LuckTAB &7- &f" + icons.size() + " &7icons:"));

        // Pack several icons into one line to keep the chat readable.
        final StringBuilder line = new StringBuilder();
        for (final Map.Entry<String, String> icon : icons.entrySet()) {
            line.append("&8:&7").append(icon.getKey()).append("&8: ")
                    .append(icon.getValue()).append("&r  ");
            // The line is flushed only after an icon pushes it past the limit, so a chat line can
            // run one icon over 90 characters. Trim drops the trailing two-space separator.
            if (line.length() > ICONS_LINE_LENGTH) {
                sender.sendMessage(plugin.text().parse(line.toString().trim()));
                line.setLength(0);
            }
        }
        // Sends the leftover icons that never reached the limit, and skips an empty builder.
        if (line.length() > 0) {
            sender.sendMessage(plugin.text().parse(line.toString().trim()));
        }
    }

    /** Shows how long each part of the board update takes. */
    private void benchmark(final CommandSender sender) {
        if (!sender.hasPermission("lucktab.benchmark")) {
            deny(sender);
            return;
        }
        final Map<String, Benchmark.Sample> samples = plugin.benchmark().samples();
        if (samples.isEmpty()) {
            sender.sendMessage(plugin.text().parse("&6LuckTAB &7- no timings recorded yet."));
            return;
        }
        sender.sendMessage(plugin.text().parse("&6LuckTAB &7- update cost for &f"
                + Bukkit.getOnlinePlayers().size() + " &7players:"));
        for (final Map.Entry<String, Benchmark.Sample> entry : samples.entrySet()) {
            final Benchmark.Sample sample = entry.getValue();
            // The key is padded to 12 characters so the timings line up in chat; the times are
            // printed in microseconds with one decimal.
            sender.sendMessage(plugin.text().parse(String.format(Locale.ROOT,
                    "&f%-12s &7avg &b%.1fµs &7max &b%.1fµs &7over &f%d &7runs",
                    entry.getKey(), sample.averageMicros(), sample.maxMicros(), sample.count())));
        }
    }

    /**
     * The field argument is the index that gets replaced; label only appears in messages.
     */
    private void setField(
            final CommandSender sender, final String[] args, final int field, final String label) {
        if (!sender.hasPermission("lucktab.edit")) {
            deny(sender);
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(plugin.text().parse(
                    "&6LuckTAB &7- Usage: &f/lucktab set" + label + " <group> [" + label + "]"));
            return;
        }
        final String group = args[1];
        // Everything after the group is joined with single spaces, so "/lucktab setprefix admin
        // &c[A] x" stores "&c[A] x". Giving only the group stores an empty value, which clears the
        // field.
        final String value = args.length > 2
                ? String.join(" ", List.of(args).subList(2, args.length)) : "";
        // A semicolon would split the entry into other fields when it is read back.
        if (value.contains(";")) {
            sender.sendMessage(plugin.text().parse("&cThe " + label + " cannot contain ';'."));
            return;
        }

        // Copied into a new list so it can be edited before being written back with set.
        final List<String> entries = new ArrayList<>(plugin.getConfig().getStringList("prefixes"));
        boolean found = false;
        for (int i = 0; i < entries.size(); i++) {
            // The limit of 4 keeps any further semicolons inside the last field. Example:
            // "admin;&c[A] ;;&f" splits into admin, "&c[A] ", empty and "&f"; setsuffix admin &b*
            // fills the third part and gives "admin;&c[A] ;&b*;&f".
            final String[] parts = entries.get(i).split(";", 4);
            // Entries with fewer than four parts are never edited. The group is compared trimmed
            // and without case, and only the first match changes because of the break.
            if (parts.length >= 4 && parts[0].trim().equalsIgnoreCase(group)) {
                parts[field] = value;
                entries.set(i, String.join(";", parts));
                found = true;
                break;
            }
        }
        if (!found) {
            // A new group starts with empty prefix and suffix and "&7" in the last field, and then
            // gets the edited field.
            final String[] parts = {group, "", "", "&7"};
            parts[field] = value;
            entries.add(String.join(";", parts));
            sender.sendMessage(plugin.text().parse(
                    "&7Group &f" + group + " &7was not listed yet and was added."));
        }

        // The list is written and saved before the reload, so the reloaded ranks see the change.
        plugin.getConfig().set("prefixes", entries);
        plugin.saveConfig();
        plugin.reload();

        sender.sendMessage(plugin.text().parse(
                "&aSet " + label + " of &f" + group + " &ato: &r"
                        + plugin.text().parse(value)));
    }

    private void migrate(final CommandSender sender, final String direction) {
        if (!sender.hasPermission("lucktab.migrate")) {
            deny(sender);
            return;
        }
        // Direction is matched without case; anything else, the empty string included, gets the
        // usage line.
        if (direction.equalsIgnoreCase("to-luckperms")) {
            migrator.toLuckPerms(sender);
        } else if (direction.equalsIgnoreCase("from-luckperms")) {
            migrator.fromLuckPerms(sender);
        } else {
            sender.sendMessage(plugin.text().parse(
                    "&6LuckTAB &7- Usage: &f/lucktab migrate <to-luckperms|from-luckperms>"));
        }
    }

    /**
     * Shared by every permission check, so each denial reads the same.
     */
    private void deny(final CommandSender sender) {
        sender.sendMessage(plugin.text().parse("&cYou do not have permission to use this command."));
    }

    private void sendUsage(final CommandSender sender) {
        sender.sendMessage(plugin.text().parse("&6LuckTAB &7- Commands:"));
        sender.sendMessage(plugin.text().parse("&f/lucktab reload &7- Reload configuration"));
        sender.sendMessage(plugin.text().parse("&f/lucktab toggle &7- Show or hide your scoreboard"));
        sender.sendMessage(plugin.text().parse("&f/lucktab setprefix <group> <prefix> &7- Change a rank prefix"));
        sender.sendMessage(plugin.text().parse("&f/lucktab setsuffix <group> <suffix> &7- Change a rank suffix"));
        sender.sendMessage(plugin.text().parse("&f/lucktab benchmark &7- Show update timings"));
        sender.sendMessage(plugin.text().parse("&f/lucktab icons &7- List the available icons"));
        sender.sendMessage(plugin.text().parse("&f/lucktab migrate to-luckperms &7- Push prefixes to LuckPerms"));
        sender.sendMessage(plugin.text().parse("&f/lucktab migrate from-luckperms &7- Pull prefixes from LuckPerms"));
    }
}
