// Stand-in for the Bukkit API's org.bukkit.plugin.java.JavaPlugin (only the members LuckTAB and the stand-in server call).
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private File configFile;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server before enabling (Bukkit's loader does this privately). */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.loader = loader;
        this.configFile = new File(dataFolder, "config.yml");
        // Bukkit gives each plug-in a PluginLogger that puts the plug-in's name before every
        // message; this is a plain logger named after the plug-in.
        this.logger = Logger.getLogger(description.getName());
    }

    /** Called by the server when enabling and disabling. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    protected final File getFile() {
        return file;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    public PluginCommand getCommand(String name) {
        // Bukkit also tries the plug-in's lower-cased name, a colon and the command name when the
        // plain name does not give this plug-in's command; this looks up the plain name only.
        PluginCommand command = server.getPluginCommand(name.toLowerCase());
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** The plug-in's own resource, or null. */
    public InputStream getResource(String filename) {
        try {
            URL url = loader instanceof URLClassLoader own ? own.findResource(filename) : loader.getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(configFile);
        try (InputStream stream = getResource("config.yml")) {
            if (stream != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.loadFromString(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                loaded.setDefaults(defaults);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot load the default config.yml", e);
        }
        config = loaded;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        try (InputStream stream = getResource("config.yml")) {
            if (stream == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found in " + file);
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(stream, configFile.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + configFile, e);
        }
    }
}
