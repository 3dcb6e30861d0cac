package de.garberel.luckTAB;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;
import standin.luckperms.StandInLuckPerms;

/** Boots LuckTAB on the stand-in server as a server does, for the job tests. */
public abstract class OnServer {

    /** A small config at the current version, so no upgrade touches it. */
    protected static final String CONFIG = """
            version: 4
            prefixes:
              - "admin;&c[Admin] ;;&c"
              - "vip;&6[VIP] ; &e*;&6"
              - "default;&7;;&7"
            header-footer:
              designs:
                default:
                  header: ["&bWelcome %player%"]
                  footer: ["&7Online: %server_online%"]
            scoreboard:
              toggle-command: sb
              toggle-aliases: [sbt]
              toggle-message-hidden: "&7Sidebar off"
              toggle-message-shown: "&aSidebar on"
              designs:
                default:
                  title: "&6My Server"
                  lines:
                    - "&fRank: %lucktab_rank_display%"
                    - "&fBadges: %lucktab_badges%"
                    - "&fWorld: %world%"
            """;

    @TempDir
    protected Path root;
    protected StandInServer server;
    protected LuckTAB plugin;

    /** Starts the server with the given config.yml (null: none, the default is written). */
    protected LuckTAB boot(String config) throws IOException {
        server = new StandInServer(root.toFile());
        writeConfig(config);
        plugin = server.load(LuckTAB.class);
        return plugin;
    }

    /**
     * Starts a Spigot or Folia server that loads the plug-in's classes in their own class loader, as the
     * console does; {@link #plugin} stays null, the plug-in is reached through the server.
     */
    protected void boot(String config, StandInServer.Platform platform) throws Exception {
        server = new StandInServer(root.toFile(), platform);
        writeConfig(config);
        server.loadJar(new File(LuckTAB.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    }

    /** Writes the config.yml the plug-in reads (null: none). */
    protected void writeConfig(String config) throws IOException {
        if (config != null) {
            Path file = root.resolve("plugins/LuckTAB/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
    }

    /** Restarts the plug-in on a new server over the same folder. */
    protected LuckTAB restart() throws IOException {
        server.stop();
        return boot(null);
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** A player joins, optionally into a LuckPerms group, and the join refresh runs. */
    protected StandInPlayer join(String name, String group) {
        StandInPlayer player = server.join(name);
        if (group != null) {
            StandInLuckPerms.get().setParent(player.getUniqueId(), group);
        }
        server.tick(10);
        return player;
    }

    protected static StandInLuckPerms luckPerms() {
        return StandInLuckPerms.get();
    }

    /** Text as a player reads it, without colours. */
    protected static String plain(String legacy) {
        return ChatColor.stripColor(legacy);
    }

    /** Runs a command as the sender and ticks once. */
    protected void run(org.bukkit.command.CommandSender sender, String line) {
        server.dispatch(sender, line);
        server.tick(1);
    }
}
