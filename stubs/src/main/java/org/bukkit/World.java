// Stand-in for the Bukkit API's org.bukkit.World (only the members LuckTAB and the stand-in server call).
package org.bukkit;

public interface World {
    String getName();
}
