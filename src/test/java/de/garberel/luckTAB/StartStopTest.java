/*
 * Collects the messages of the "LuckTAB" logger during each test and checks them after boot. One
 * test checks start and stop: start must log success and write the default config, and a joined
 * player must get a scoreboard of their own with lt_ teams and a changed list name. Disabling must
 * then remove those teams, give back the main scoreboard and the plain name, and save the toggle
 * to toggles.yml. The other test checks that a server without LuckPerms leaves the plug-in
 * disabled, with a matching log line.
 */
package de.garberel.luckTAB;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

/** Job 1: start and stop. */
class StartStopTest extends OnServer {

    /**
     * CopyOnWriteArrayList lets any thread that logs add lines while the test reads the list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Logger logger = Logger.getLogger("LuckTAB");
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /**
     * Logger.getLogger returns one shared logger per name, so the handler is added before each
     * test and removed after it, and lines from one test never reach another.
     */
    @BeforeEach
    void listen() {
        logger.addHandler(handler);
    }

    @AfterEach
    void stopListening() {
        logger.removeHandler(handler);
    }

    /**
     * Counts only teams whose names start with "lt_", so other teams on a board do not affect the
     * result.
     */
    private static boolean hasTeams(Scoreboard board) {
        return board.getTeams().stream().anyMatch(team -> team.getName().startsWith("lt_"));
    }

    @Test
    void startWritesDefaultConfigAndStopRestoresPlayers() throws Exception {
        boot(null);
        assertTrue(log.contains("LuckTAB enabled successfully."), log::toString);
        assertTrue(Files.readString(root.resolve("plugins/LuckTAB/config.yml")).contains("version: 4"));

        StandInPlayer alice = join("Alice", null);
        // Toggling before disable means disable must save Alice's UUID to toggles.yml.
        run(alice, "lucktab toggle");
        Scoreboard main = server.getScoreboardManager().getMainScoreboard();
        Scoreboard own = alice.getScoreboard();
        assertNotSame(main, own);
        assertTrue(hasTeams(own));
        assertNotEquals("Alice", alice.getPlayerListName());

        server.disable(plugin);
        assertFalse(hasTeams(own) || hasTeams(main));
        assertSame(main, alice.getScoreboard());
        assertEquals("Alice", alice.getPlayerListName());
        assertTrue(Files.readString(root.resolve("plugins/LuckTAB/toggles.yml"))
                .contains(alice.getUniqueId().toString()));
    }

    @Test
    void withoutLuckPermsThePluginDisablesItself() {
        // Builds the server directly rather than through boot, so LuckPerms can be removed before
        // the plug-in loads; no config is written.
        server = new StandInServer(root.toFile());
        server.removePlugin("LuckPerms");
        plugin = server.load(LuckTAB.class);
        assertFalse(plugin.isEnabled());
        assertTrue(log.stream().anyMatch(line -> line.startsWith("LuckPerms not found!")), log::toString);
    }
}
