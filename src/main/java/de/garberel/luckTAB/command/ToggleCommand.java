/*
 * Registers a command that, after checking the lucktab.toggle permission, hands a player sender to
 * the plugin's toggleSidebar and answers any other sender with a refusal message.
 */
package de.garberel.luckTAB.command;

import de.garberel.luckTAB.LuckTAB;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Standalone command that shows or hides the scoreboard of the player running it.
 */
public final class ToggleCommand extends Command {

    private final LuckTAB plugin;

    public ToggleCommand(LuckTAB plugin, String name, List<String> aliases) {
        super(name, "Show or hide the scoreboard", "/" + name, aliases);
        this.plugin = plugin;
        // Bukkit's testPermission in execute checks this node, so without it every sender would
        // pass.
        setPermission("lucktab.toggle");
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!testPermission(sender)) {
            return true; // testPermission already sent a denial message.
        }
        if (sender instanceof Player player) {
            plugin.toggleSidebar(player);
        } else {
            // Senders that are not players, such as the console, get this message and nothing is
            // toggled.
            sender.sendMessage(plugin.text().parse("&cOnly players have a scoreboard to toggle."));
        }
        return true;
    }
}
