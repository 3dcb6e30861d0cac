// Stand-in for the Bukkit API's org.bukkit.configuration.MemoryConfiguration (only the members LuckTAB and bStats call).
package org.bukkit.configuration;

/**
 * Defaults are typed MemoryConfiguration here, where Bukkit accepts any Configuration.
 */
public class MemoryConfiguration extends MemorySection {
    private MemoryConfiguration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() {
        this.options = new ConfigurationOptions();
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    public void setDefaults(MemoryConfiguration defaults) {
        this.defaults = defaults;
    }

    public MemoryConfiguration getDefaults() {
        return defaults;
    }

    public ConfigurationOptions options() {
        return options;
    }
}
