// Stand-in for the Bukkit API's org.bukkit.metadata.FixedMetadataValue.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owner;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owner = owningPlugin;
        this.value = value;
    }

    @Override
    public boolean asBoolean() {
        // Unlike Bukkit, which treats any other non-null object as true, this parses its text.
        return value instanceof Boolean b ? b : value instanceof Number n ? n.intValue() != 0
                : value != null && Boolean.parseBoolean(value.toString());
    }

    @Override
    public Plugin getOwningPlugin() {
        return owner;
    }
}
