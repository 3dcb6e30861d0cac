/*
 * Each test boots a config, joins Amy and reads her sidebar from the server's rendered display as
 * a title line followed by indented lines. The checks cover lines that render empty being dropped,
 * numbers hidden by default, pages switching with the ticks, Spigot rendering, a reload removing a
 * deleted line, and the toggle command with its aliases lasting across a restart.
 */
package de.garberel.luckTAB;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

/** Jobs 4 (sidebar: design, pages, empty lines, numbers) and 9 (sidebar toggle). */
class SidebarTest extends OnServer {

    /**
     * Finds the first line starting with "Sidebar:" and returns it with the two-space-indented
     * lines after it; if no such line exists, lines.get throws once the index passes the end.
     */
    private List<String> sidebar(StandInPlayer player) {
        List<String> lines = server.show(player);
        int at = 0;
        while (!lines.get(at).startsWith("Sidebar:")) {
            at++;
        }
        int end = at + 1;
        while (end < lines.size() && lines.get(end).startsWith("  ")) {
            end++;
        }
        return lines.subList(at, end);
    }

    /**
     * Returns the player's latest message without colours; with no messages, get(-1) throws.
     */
    private static String last(StandInPlayer player) {
        return plain(player.messages().get(player.messages().size() - 1));
    }

    @Test
    void showsTitleAndLinesInOrderWithoutEmptyOnesOrNumbers() throws Exception {
        boot("""
                version: 4
                scoreboard:
                  designs:
                    default:
                      title: "&6My Server"
                      lines: ["&fHi %player%", "&fBadges: %lucktab_badges%", "&fWorld: %world%"]
                """);
        StandInPlayer amy = join("Amy", null);
        // The Badges line renders empty and is left out, and no " | n" score suffix appears, so
        // numbers are hidden unless hide-numbers is false.
        assertEquals(List.of("Sidebar: &6My Server", "  &fHi Amy", "  &fWorld: world"), sidebar(amy));
    }

    @Test
    void pagesSwitchWithTheTicksAndNumbersShowWithoutHideNumbers() throws Exception {
        boot("""
                version: 4
                scoreboard:
                  hide-numbers: false
                  designs:
                    default:
                      page-interval: 20
                      pages:
                        - title: "One"
                          lines: ["a", "b"]
                          numbers: ["&e1st"]
                        - title: "Two"
                          lines: ["c"]
                """);
        StandInPlayer amy = join("Amy", null);
        // Line a has score 2 but shows its custom number "&e1st"; line b has no custom number and
        // shows its score, 1.
        List<String> one = List.of("Sidebar: One", "  a | &e1st", "  b | 1");
        assertEquals(one, sidebar(amy));
        // With page-interval 20, twenty ticks switch to page two and twenty more return to page
        // one.
        server.tick(20);
        assertEquals(List.of("Sidebar: Two", "  c | 1"), sidebar(amy));
        server.tick(20);
        assertEquals(one, sidebar(amy));
    }

    @Test
    void spigotLinesShowOnlyTheirTextAndALineDeletedFromTheConfigGoesOnReload() throws Exception {
        boot(CONFIG, StandInServer.Platform.SPIGOT);
        StandInPlayer amy = join("Amy", null);
        List<String> lines = sidebar(amy);
        assertEquals(3, lines.size(), lines.toString());
        // Only colour codes may follow the rendered text.
        assertTrue(lines.get(1).matches("  &fRank: .*default(&[0-9a-fr])* \\| 2"), lines.get(1));
        assertTrue(lines.get(2).matches("  &fWorld: world(&[0-9a-fr])* \\| 1"), lines.get(2));

        // With the World line gone after the reload, only the title and Rank remain, and Rank's
        // score drops from 2 to 1.
        writeConfig(CONFIG.replace("- \"&fWorld: %world%\"", ""));
        run(server.console(), "lucktab reload");
        server.tick(40);
        assertEquals(List.of("Sidebar: &6My Server", lines.get(1).replace("| 2", "| 1")), sidebar(amy));
    }

    @Test
    void toggleHidesAndShowsAndSurvivesARestart() throws Exception {
        boot(CONFIG);
        StandInPlayer amy = join("Amy", null);
        // The subcommand, the toggle-command "sb" and its alias "sbt" each flip the state and send
        // the matching configured message.
        run(amy, "/lucktab toggle");
        assertEquals(List.of("Sidebar: none"), sidebar(amy));
        assertEquals("Sidebar off", last(amy));
        run(amy, "/sb");
        assertEquals("Sidebar: &6My Server", sidebar(amy).get(0));
        assertEquals("Sidebar on", last(amy));
        run(amy, "/sbt");
        assertEquals(List.of("Sidebar: none"), sidebar(amy));
        // restart boots a new server over the same folder without writing a config, so the hidden
        // state must be read back from disk.
        restart();
        amy = join("Amy", null);
        assertEquals(List.of("Sidebar: none"), sidebar(amy));
    }
}
