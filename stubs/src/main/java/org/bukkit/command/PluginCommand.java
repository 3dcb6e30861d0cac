// Stand-in for the Bukkit API's org.bukkit.command.PluginCommand (only the members LuckTAB and the stand-in server call).
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit, a disabled owner or a denied permission returns false rather than throwing or
 * returning true, and executor exceptions are not wrapped.
 */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owner.isEnabled() || !testPermission(sender)) {
            return false;
        }
        if (executor == null || !executor.onCommand(sender, this, commandLabel, args)) {
            if (!usageMessage.isEmpty()) {
                sender.sendMessage(usageMessage.replace("<command>", commandLabel));
            }
            return false;
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter tab = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> result = tab == null ? null : tab.onTabComplete(sender, this, alias, args);
        return result == null ? List.of() : result;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
