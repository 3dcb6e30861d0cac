/*
 * Writes a config with fake tab rows, boots, and reads the rows a viewer sees from the server's
 * rendered display, in order. One test checks the bottom position with a %player% row, then
 * rewrites the config and reloads to move the rows to the top and drop one. The other test checks
 * that eleven rows keep their configured order.
 */
package de.garberel.luckTAB;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Job 21: fake tab rows sent through ProtocolLib (the stand-in's), at the bottom or the top of the list;
 * a reload takes out the rows that it no longer has.
 */
class FakeEntriesTest extends OnServer {

    private static final String FAKE = CONFIG + """
            tab-list:
              fake-entries:
                enabled: true
                position: bottom
                entries: ["&7Visit us", "&bHi %player%"]
            """;

    /**
     * Takes the rows between the "Tab list:" marker and the first line starting with "Header:";
     * orElseThrow fails the test if no header line is shown.
     */
    private List<String> tabList(StandInPlayer viewer) {
        List<String> lines = server.show(viewer);
        return lines.subList(lines.indexOf("Tab list:") + 1, lines.indexOf(
                lines.stream().filter(line -> line.startsWith("Header:")).findFirst().orElseThrow()));
    }

    @Test
    void rowsFollowThePlayersOrLeadAfterAReloadToTop() throws Exception {
        boot(FAKE);
        StandInPlayer alice = join("Alice", null);
        join("Bob", null);
        server.tick(40);
        // Player rows come first, each "&7&7" from the default rank's prefix plus its name colour;
        // the fake rows follow, with %player% filled in with the viewer's name.
        assertEquals(List.of("  &7&7Alice", "  &7&7Bob", "  &7Visit us", "  &bHi Alice"), tabList(alice));

        // Both edits apply to the written file: the position becomes top and the second entry is
        // removed, so the reload must drop the row for the removed entry.
        writeConfig(FAKE.replace("position: bottom", "position: top").replace(", \"&bHi %player%\"", ""));
        run(server.console(), "lucktab reload");
        server.tick(40);
        assertEquals(List.of("  &7Visit us", "  &7&7Alice", "  &7&7Bob"), tabList(alice));
    }

    @Test
    void tenOrMoreRowsKeepTheirOrder() throws Exception {
        // Eleven single-letter rows, a through k, must appear after the player row in exactly that
        // order.
        boot(FAKE.replace("[\"&7Visit us\", \"&bHi %player%\"]", "[a, b, c, d, e, f, g, h, i, j, k]"));
        StandInPlayer alice = join("Alice", null);
        server.tick(40);
        assertEquals(List.of("  &7&7Alice", "  a", "  b", "  c", "  d", "  e", "  f", "  g", "  h", "  i", "  j", "  k"),
                tabList(alice));
    }
}
