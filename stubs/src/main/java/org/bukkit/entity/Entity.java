// Stand-in for the Bukkit API's org.bukkit.entity.Entity (only the members LuckTAB calls).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;

public interface Entity extends Metadatable, CommandSender {
    UUID getUniqueId();

    World getWorld();

    Location getLocation();
}
