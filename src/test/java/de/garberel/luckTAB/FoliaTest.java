/*
 * Boots the plug-in from its jar on the Folia platform and reads what one VIP player sees: list
 * name, header, footer and sidebar. The sidebar is hidden with the toggle subcommand, shown again
 * through the configured /sb command, and must come back after the player quits and rejoins
 * without a group. Finally no bStats folder may exist under the server root.
 */
package de.garberel.luckTAB;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

/** Job 22: Folia, with its region schedulers and the sidebar sent as packets through ProtocolLib. */
class FoliaTest extends OnServer {

    private List<String> shown(StandInPlayer viewer) {
        List<String> lines = server.show(viewer);
        return lines.subList(lines.indexOf("Tab list:"), lines.size());
    }

    @Test
    void listNamesHeaderFooterAndPacketSidebarWithToggleAndRejoin() throws Exception {
        boot(CONFIG, StandInServer.Platform.FOLIA);
        luckPerms().createGroup("vip");
        StandInPlayer alice = join("Alice", "vip");
        // The loop draws each player on their region thread, a tick after it runs.
        server.tick(10);
        // Scores count down from the number of shown lines, Rank 2 and World 1; the Badges line
        // from CONFIG renders empty and is absent.
        List<String> sidebar = List.of("Sidebar: &6My Server", "  &fRank: &6[VIP]vip&e* | 2", "  &fWorld: world | 1");
        List<String> seen = shown(alice);
        assertEquals("  &6[VIP]&6Alice&e*", seen.get(1));
        assertEquals(List.of("Header: &bWelcome Alice", "Footer: &7Online: 1"), seen.subList(2, 4));
        assertEquals(sidebar, seen.subList(4, 7));

        run(alice, "/lucktab toggle");
        // The toggle shows after the single tick that run adds, with no further wait.
        assertEquals("Sidebar: none", shown(alice).get(4));
        run(alice, "/sb");
        server.tick(10);
        assertEquals(sidebar, shown(alice).subList(4, 7));

        server.quit(alice);
        // The rejoin passes no group, yet the sidebar still shows the VIP rank, because the parent
        // set at the first join stays in LuckPerms.
        alice = join("Alice", null);
        server.tick(10);
        assertEquals(sidebar, shown(alice).subList(4, 7));
        assertFalse(Files.exists(root.resolve("plugins/bStats")));
    }
}
