/*
 * Boots the plug-in on an older config.yml from the test resources and checks the upgraded file on
 * disk. Before booting, the old text is edited to drop one option and switch another off. The key
 * set of the result must equal the bundled default config's key set minus the dropped key, so the
 * upgrade must not restore it. The changed value must survive in the file and in the loaded
 * config, and the backup must match the old text after its first line.
 */
package de.garberel.luckTAB;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Job 19: a 2.8-era config.yml gets the options added since, on start. */
class ConfigUpgradeTest extends OnServer {

    /**
     * Reads a classpath resource as UTF-8 text; a wrong name makes getResourceAsStream return
     * null, and the read then throws a NullPointerException.
     */
    private String resource(String name) throws Exception {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * getKeys(true) lists every nested path, so a section such as "nametags" and its child
     * "nametags.hide-on-sneak" are both present; two configs compare equal only when their full
     * key trees match.
     */
    private static Set<String> keys(String yaml) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(yaml);
        return new TreeSet<>(config.getKeys(true));
    }

    @Test
    void anOldConfigGetsTheNewOptionsAndKeepsTheAdminsChanges() throws Exception {
        // Each edit marks an admin's choice that the upgrade must respect: one removed key and one
        // value changed from its default.
        String old = resource("config-history/2.8.yml")
                .replace("  hide-on-sneak: false\n", "")
                .replace("useChatFormat: true", "useChatFormat: false");
        boot(old);
        Path dir = root.resolve("plugins/LuckTAB");
        String now = Files.readString(dir.resolve("config.yml"));

        Set<String> expected = keys(resource("config.yml"));
        expected.remove("nametags.hide-on-sneak");
        assertEquals(expected, keys(now));
        assertTrue(now.startsWith("version: 4\n"), now);
        assertTrue(now.contains("\nuseChatFormat: false\n"), now);
        // The new same-world option, with its comment, must land inside its section right after
        // name-suffix, not at the end of the file.
        assertTrue(now.contains("  name-suffix: \"\"\n  # Only list players in the same world.\n"
                + "  show-only-same-world: false\n"), now);
        assertTrue(now.endsWith("\n# Downloads new releases into the update folder; they apply on the next restart.\n"
                + "auto-update: false\n"), now);
        assertFalse(plugin.getConfig().getBoolean("useChatFormat"));

        String bak = Files.readString(dir.resolve("config.yml.bak"));
        // Both texts are compared from their first line break on, so only the first line, the
        // version line, may differ between the old text and the backup.
        assertEquals(old.substring(old.indexOf('\n')), bak.substring(bak.indexOf('\n')));
    }
}
