// Stand-in for the Bukkit API's org.bukkit.event.EventPriority (handlers run in declaration order).
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
