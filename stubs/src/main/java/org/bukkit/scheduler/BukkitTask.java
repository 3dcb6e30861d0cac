// Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitTask.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
