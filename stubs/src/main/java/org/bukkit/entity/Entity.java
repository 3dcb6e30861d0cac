// Stand-in for the Bukkit API's org.bukkit.entity.Entity (only the members LuckTAB calls).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;

public interface Entity extends Metadatable, CommandSender {
    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    /** Paper and Folia: the scheduler that runs tasks on the thread owning this entity. */
    EntityScheduler getScheduler();
}
