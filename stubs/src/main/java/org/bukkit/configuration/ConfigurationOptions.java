// Stand-in for the Bukkit API's org.bukkit.configuration.ConfigurationOptions (only the members LuckTAB and bStats call).
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;
    private String header;

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public String header() {
        return header;
    }

    public ConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
