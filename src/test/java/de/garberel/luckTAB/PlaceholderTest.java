/*
 * Resolves %lucktab_…% keys through PlaceholderAPI.setPlaceholders for a VIP player: the coloured
 * and plain rank display, the group name, and the sidebar-hidden flag before and after a toggle.
 * An unknown key comes back unchanged.
 */
package de.garberel.luckTAB;

import static me.clip.placeholderapi.PlaceholderAPI.setPlaceholders;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

/** Job 15: the %lucktab_…% PlaceholderAPI expansion. */
class PlaceholderTest extends OnServer {

    @Test
    void expansionResolvesRankAndToggleKeys() throws Exception {
        boot(CONFIG);
        luckPerms().createGroup("vip");
        StandInPlayer bob = join("Bob", "vip");
        String display = setPlaceholders(bob, "%lucktab_rank_display%");
        // The display holds § colour codes; with them stripped it equals the plain key's value
        // "[VIP]vip*", made of prefix, group name and suffix.
        assertTrue(display.startsWith("§6[VIP]"), display);
        assertEquals("[VIP]vip*", plain(display));
        assertEquals("[VIP]vip*", setPlaceholders(bob, "%lucktab_rank_display_plain%"));
        assertEquals("vip", setPlaceholders(bob, "%lucktab_group%"));
        assertEquals("false", setPlaceholders(bob, "%lucktab_sidebar_hidden%"));
        run(bob, "lucktab toggle");
        assertEquals("true", setPlaceholders(bob, "%lucktab_sidebar_hidden%"));
        assertEquals("%lucktab_nope%", setPlaceholders(bob, "%lucktab_nope%"));
    }
}
