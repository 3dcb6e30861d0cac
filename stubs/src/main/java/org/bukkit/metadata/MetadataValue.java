// Stand-in for the Bukkit API's org.bukkit.metadata.MetadataValue (only the members LuckTAB and the stand-in server call).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    boolean asBoolean();

    Plugin getOwningPlugin();
}
