// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfiguration (only the members LuckTAB and bStats call).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.*;

/**
 * Loading drops the file's comments, so a header read from disk is not put into the options,
 * unlike Bukkit, which parses it on load.
 */
public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {
        this.options = new YamlConfigurationOptions();
    }

    @Override
    public YamlConfigurationOptions options() {
        return (YamlConfigurationOptions) options;
    }

    @Override
    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setSplitLines(false);
        dump.setAllowUnicode(true);
        Map<String, Object> values = toPlain();
        String body = values.isEmpty() ? "" : new Yaml(dump).dump(values);
        String header = options().header();
        if (header == null || header.isEmpty()) {
            return body;
        }
        return "# " + header.replace("\n", "\n# ") + "\n\n" + body;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml(new LoaderOptions()).load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        map.clear();
        if (loaded instanceof Map<?, ?> values) {
            values.forEach((k, v) -> set(String.valueOf(k), v));
        } else if (loaded != null) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
            // A missing file is an empty configuration.
        } catch (Exception e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }
}
