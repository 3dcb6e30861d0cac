/*
 * Runs the /lucktab subcommands as the console and as a player without permission, then checks the
 * replies, the player list and config.yml on disk. Reload, setprefix, setsuffix and migrate read
 * or write that file, so their tests load it again rather than trusting the replies.
 */
package de.garberel.luckTAB;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.OptionalInt;
import net.luckperms.api.model.group.Group;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;
import standin.StandInSender;

/** Jobs 8 reload, 10 setprefix/setsuffix, 11 benchmark, 12 icons, 13 migrate, 14 usage/permissions/completion. */
class CommandTest extends OnServer {

    /**
     * Cast so the messages the console received can be read.
     */
    private StandInSender console() {
        return (StandInSender) server.console();
    }

    private String last(StandInSender sender) {
        return plain(sender.messages().get(sender.messages().size() - 1));
    }

    private Path config() {
        return root.resolve("plugins/LuckTAB/config.yml");
    }

    @Test
    void reloadAppliesEditedConfig() throws Exception {
        boot(CONFIG);
        StandInPlayer alice = join("Alice", null);
        assertEquals("Welcome Alice", plain(alice.getPlayerListHeader()));
        // Writing the file changes nothing until reload; both the header text and the sidebar
        // toggle command are changed, to show that each is read again.
        Files.writeString(config(), CONFIG.replace("Welcome", "Hello").replace("toggle-command: sb", "toggle-command: board"));
        run(console(), "lucktab reload");
        assertEquals("LuckTAB configuration reloaded successfully.", last(console()));
        server.tick(10);
        assertEquals("Hello Alice", plain(alice.getPlayerListHeader()));
        run(alice, "board");
        // The renamed command now answers as the sidebar toggle.
        assertEquals("Sidebar off", last(alice));
    }

    @Test
    void setPrefixChangesAndSetSuffixAddsEntry() throws Exception {
        boot(CONFIG);
        luckPerms().createGroup("vip");
        StandInPlayer bob = join("Bob", "vip");
        run(console(), "lucktab setprefix vip &b[V]");
        server.tick(10);
        // Only the prefix field changes: vip keeps its suffix " &e*", which shows as the trailing
        // star.
        assertEquals("[V]Bob*", plain(bob.getPlayerListName()));
        run(console(), "lucktab setsuffix newgroup &a!");
        assertTrue(console().messages().stream().anyMatch(m -> plain(m).equals("Group newgroup was not listed yet and was added.")));
        // A group not listed yet is appended at the end with an empty prefix and &7 as its last
        // field.
        assertEquals(List.of("admin;&c[Admin] ;;&c", "vip;&b[V]; &e*;&6", "default;&7;;&7", "newgroup;;&a!;&7"),
                YamlConfiguration.loadConfiguration(config().toFile()).getStringList("prefixes"));
    }

    @Test
    void benchmarkShowsSectionsOnceLoopsRan() throws Exception {
        boot(CONFIG);
        // Dispatched before any tick, so no loop has recorded a timing yet.
        server.dispatch(console(), "lucktab benchmark");
        assertEquals("LuckTAB - no timings recorded yet.", last(console()));
        server.tick(40);
        run(console(), "lucktab benchmark");
        List<String> lines = console().messages().stream().map(OnServer::plain).toList();
        // After 40 ticks each of the four loops must report a line that starts with its name and
        // gives an average.
        for (String section : List.of("tab-list", "sidebar", "name-tags", "periodic")) {
            assertTrue(lines.stream().anyMatch(l -> l.startsWith(section + " ") && l.contains(" avg ")), section);
        }
    }

    @Test
    void iconsFromConfigAndPackFolder() throws Exception {
        Path font = root.resolve("pack/assets/minecraft/font/default.json");
        Files.createDirectories(font.getParent());
        Files.writeString(font, """
                {"providers": [
                  {"type": "bitmap", "file": "minecraft:icons/create.png", "chars": ["\\uE001"]},
                  {"type": "bitmap", "file": "minecraft:icons/wide.png", "chars": ["\\uE002\\uE003"]}
                ]}""");
        // Backslashes become slashes so the path fits in a double-quoted YAML string, where a
        // backslash starts an escape.
        boot("""
                version: 4
                prefixes: ["vip;:create:&6;;&6", "default;&7;;&7"]
                icons: {heart: "❤"}
                icons-auto: {pack: "%s"}
                """.formatted(root.resolve("pack").toString().replace("\\", "/")));
        luckPerms().createGroup("vip");
        StandInPlayer bob = join("Bob", "vip");
        // The pack icon may show only some time after boot, so this polls up to 50 rounds of 100
        // ms and 10 ticks, about five seconds in all.
        for (int i = 0; i < 50 && !bob.getPlayerListName().contains("\uE001"); i++) {
            Thread.sleep(100);
            server.tick(10);
        }
        // The :create: in the vip prefix is replaced by the glyph mapped to create.png.
        assertEquals("\uE001Bob", plain(bob.getPlayerListName()));
        run(console(), "lucktab icons");
        // Two icons, not three: the wide.png entry maps a two-character string and is not listed.
        assertEquals("LuckTAB - 2 icons:", plain(console().messages().get(0)));
        assertEquals(":create: \uE001  :heart: ❤", last(console()));
    }

    @Test
    void migrateToAndFromLuckPerms() throws Exception {
        boot(CONFIG);
        luckPerms().createGroup("vip");
        run(console(), "lucktab migrate to-luckperms");
        Group vip = luckPerms().api().getGroupManager().getGroup("vip");
        assertEquals("&6[VIP]", vip.getCachedData().getMetaData().getPrefix());
        // vip is second of three entries and gets weight 190; moved to third it gets 180, ten less
        // per list position.
        assertEquals(OptionalInt.of(190), vip.getWeight());
        // The summary is the second-to-last console message, so one more message follows it.
        assertEquals("[LuckTAB] Migration complete! 2 succeeded, 1 failed.",
                plain(console().messages().get(console().messages().size() - 2)));
        // Moved below default with a new prefix: the old prefix and weight go.
        Files.writeString(config(), CONFIG.replace("  - \"vip;&6[VIP] ; &e*;&6\"\n", "")
                .replace("  - \"default;&7;;&7\"\n", "  - \"default;&7;;&7\"\n  - \"vip;&6[V];;&6\"\n"));
        run(console(), "lucktab reload");
        run(console(), "lucktab migrate to-luckperms");
        assertEquals("&6[V]", vip.getCachedData().getMetaData().getPrefix());
        assertEquals(OptionalInt.of(180), vip.getWeight());

        // builder has no prefix and is left out of the imported list; mod gets &7 as its last
        // field.
        luckPerms().createGroup("mod");
        luckPerms().createGroup("builder");
        luckPerms().setPrefix("mod", "&d[Mod]", 10);
        run(console(), "lucktab migrate from-luckperms");
        // The whole list is replaced, so the admin entry from CONFIG is gone.
        assertEquals(List.of("default;&7;;&7", "mod;&d[Mod];;&7", "vip;&6[V];;&6"),
                YamlConfiguration.loadConfiguration(config().toFile()).getStringList("prefixes"));
    }

    @Test
    void usageDenialAndCompletion() throws Exception {
        boot(CONFIG);
        StandInPlayer alice = join("Alice", null);
        run(alice, "lucktab");
        // The help header is the ninth message from the end, so the usage output is nine lines
        // long.
        assertEquals("LuckTAB - Commands:", plain(alice.messages().get(alice.messages().size() - 9)));
        run(alice, "lucktab reload");
        assertEquals("You do not have permission to use this command.", last(alice));
        // Completion still answers a player without permission, and group names match regardless
        // of case, so V gives vip.
        assertEquals(List.of("reload"), server.tabComplete(alice, "lucktab re"));
        assertEquals(List.of("to-luckperms", "from-luckperms"), server.tabComplete(alice, "lucktab migrate "));
        assertEquals(List.of("vip"), server.tabComplete(alice, "lucktab setprefix V"));
    }
}
