/*
 * Runs VersionedUpgrader.upgrade on a temp config.yml built from the shipped config history, which
 * is read from the test classpath and keyed by version number. Keys 2 to 4 are files with a
 * version line, and -2 and -1 are older files that upgrade matches by their keys. The tests check
 * the list of added option paths, the rewritten version line, comment and parent placement, the
 * admin's removals and edits, the .bak backup and the newline style. They also check that a broken
 * or current file is left exactly as it was, with no backup.
 */
package de.garberel.luckTAB.updaterapi.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garberel.luckTAB.config.ConfigHistory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** The upgrade rules, run against the shipped config history. */
class VersionedUpgraderTest {

    @TempDir
    Path dir;

    private Map<Integer, String> shipped;

    @BeforeEach
    void loadHistory() throws IOException {
        // Each history file is looked up by name as a resource of the test class loader.
        shipped = ConfigHistory.shipped(name -> getClass().getClassLoader().getResourceAsStream(name));
    }

    /**
     * Every test writes the same config.yml in its own temp folder, and upgrade rewrites it in
     * place.
     */
    private Path write(String text) throws IOException {
        return Files.writeString(dir.resolve("config.yml"), text);
    }

    /** The value at a dotted path of a YAML text, null when absent. */
    private static Object get(String yaml, String path) {
        Object node = new Yaml().load(yaml);
        for (String key : path.split("\\.")) {
            // A missing key, or a value that is not a map partway down the path, leaves null for
            // the rest of the walk.
            node = node instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return node;
    }

    @Test
    void addsTheOptionsSinceItsVersionAndKeepsWhatTheAdminDid() throws IOException {
        // A 2.8 file whose admin removed afk.gray-name and turned the chat format off.
        String old = shipped.get(2).replace("config-version: 2", "version: 2")
                .replace("  gray-name: true\n", "")
                .replace("useChatFormat: true", "useChatFormat: false");
        // The shipped config-version line is rewritten to version: 2, the form this test treats as
        // the admin's own file.
        Path file = write(old);

        VersionedUpgrader.Result result = VersionedUpgrader.upgrade(file, shipped);

        assertNull(result.failure());
        // Paths come in the order of the versions that added them. auto-update is the only option
        // added from 3 to 4, as keepsTheFileNewlineStyle also shows, so it comes last. A whole new
        // block such as below-name is listed once.
        assertEquals(List.of("tab-list.show-only-same-world", "tab-list.fake-entries",
                "scoreboard.designs.default.page-interval", "scoreboard.designs.default.pages",
                "below-name", "bedrock.fake-entries", "auto-update"), result.added());
        String text = Files.readString(file);
        assertTrue(text.startsWith("version: 4\n"));
        // Each option lands under its parent, with the comment above it in the shipped file.
        assertTrue(text.contains("  # Only list players in the same world.\n  show-only-same-world: false\n"));
        assertTrue(text.contains("\n# A value below every player's name.\nbelow-name:\n"));
        assertEquals(false, get(text, "tab-list.fake-entries.enabled"));
        assertEquals(200, get(text, "scoreboard.designs.default.page-interval"));
        assertEquals(false, get(text, "bedrock.fake-entries"));
        assertEquals(false, get(text, "auto-update"));
        // The removed gray-name is not added back, and the admin's false survives.
        assertNull(get(text, "afk.gray-name"));
        assertEquals(false, get(text, "useChatFormat"));
        // The backup holds the text as it was before the upgrade, byte for byte.
        assertEquals(old, Files.readString(dir.resolve("config.yml.bak")));
    }

    @Test
    void matchesAnUnmarkedFileToTheReleaseItSharesMostKeysWith() throws IOException {
        // 2.2's keys are all in 2.4 as well, so the tie goes to the older release.
        VersionedUpgrader.Result oldest = VersionedUpgrader.upgrade(write(shipped.get(-2)), shipped);
        // The 2.2 file is matched to -2 and gains the afk block, which 2.2 lacked.
        assertEquals(-2, oldest.fromVersion());
        assertTrue(oldest.added().contains("afk"));

        // A 2.4 file without its afk block: afk was removed by the admin and stays out.
        String without = shipped.get(-1).replaceAll("(?m)^afk:\\n(  .*\\n)+", "");
        // Even without afk, the file still matches 2.4 best. afk exists there, so its absence
        // counts as the admin's removal and it is not added.
        VersionedUpgrader.Result newer = VersionedUpgrader.upgrade(write(without), shipped);
        assertEquals(-1, newer.fromVersion());
        assertFalse(newer.added().contains("afk"));
        assertTrue(Files.readString(dir.resolve("config.yml")).startsWith("version: 4\n"));
    }

    @Test
    void keepsTheFileNewlineStyle() throws IOException {
        Path file = write(shipped.get(3).replace("config-version: 3", "version: 3").replace("\n", "\r\n"));

        assertEquals(List.of("auto-update"), VersionedUpgrader.upgrade(file, shipped).added());
        // Once every CRLF pair is removed, any bare \n left would mean the upgrade wrote LF lines.
        assertFalse(Files.readString(file).replace("\r\n", "").contains("\n"));
    }

    @Test
    void leavesABrokenFileExactlyAsItWas() throws IOException {
        // The unclosed flow sequence makes the file unparsable YAML.
        String broken = "version: 2\nchat: [unclosed\n  hover: x\n";
        Path file = write(broken);

        // A failed upgrade writes neither the config nor a backup.
        assertNotNull(VersionedUpgrader.upgrade(file, shipped).failure());
        assertEquals(broken, Files.readString(file));
        assertFalse(Files.exists(dir.resolve("config.yml.bak")));
    }

    @Test
    void leavesACurrentFileAlone() throws IOException {
        // The admin removed auto-update; a current file gets nothing back.
        String current = shipped.get(4).replace("auto-update: false\n", "");
        // Version 4 is the newest shipped file, so nothing is added, the file is not rewritten and
        // no backup is made.
        Path file = write(current);

        VersionedUpgrader.Result result = VersionedUpgrader.upgrade(file, shipped);

        assertNull(result.failure());
        assertTrue(result.added().isEmpty());
        assertEquals(current, Files.readString(file));
        assertFalse(Files.exists(dir.resolve("config.yml.bak")));
    }
}
