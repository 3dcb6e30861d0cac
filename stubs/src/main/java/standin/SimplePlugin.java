// Stand-in for a plug-in that is merely present and enabled (LuckPerms, PlaceholderAPI, Floodgate).
package standin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class SimplePlugin implements Plugin {
    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    /**
     * Stays empty because it is never read from config.yml, unlike JavaPlugin's configuration.
     */
    private final FileConfiguration config = new YamlConfiguration();

    public SimplePlugin(Server server, String name, File dataFolder) {
        this.server = server;
        this.description = new PluginDescriptionFile(name, "1.0", "standin." + name);
        this.dataFolder = dataFolder;
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public FileConfiguration getConfig() {
        return config;
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger(getName());
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isEnabled() {
        // Always true here, even before onEnable; JavaPlugin reports whether it is currently
        // enabled.
        return true;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
