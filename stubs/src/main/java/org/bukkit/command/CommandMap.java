// Stand-in for the Bukkit API's org.bukkit.command.CommandMap (only the members LuckTAB and the stand-in server call).
package org.bukkit.command;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    Command getCommand(String name);
}
