// Stand-in for the Bukkit API's org.bukkit.command.CommandSender (only the members LuckTAB calls); an Adventure audience as in Paper.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String permission);

    boolean isOp();
}
