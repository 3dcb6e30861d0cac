/*
 * Checks how RankRegistry picks a player's rank from the config's prefixes list or from LuckPerms,
 * and how RankEntry builds team names. Each test gets a new server and registry from setUp, which
 * puts four prefix lines into the config and creates the LuckPerms groups admin, vip and staff but
 * not member. A test may add more keys to the config before calling load, and it must call load
 * before lookup. Players join the server and get their LuckPerms parents before they are looked
 * up.
 */
package de.garberel.luckTAB.rank;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.garberel.luckTAB.OnServer;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

/** How a player's rank is chosen from the prefixes list and LuckPerms, and how teams are named. */
class RankRulesTest extends OnServer {

    private RankRegistry ranks;
    private final YamlConfiguration config = new YamlConfiguration();

    @BeforeEach
    void setUp() {
        server = new StandInServer(root.toFile());
        ranks = new RankRegistry(luckPerms().api(), Logger.getAnonymousLogger());
        // The fields read as group;prefix;suffix;colour. The prefix "&c[A] " comes back trimmed to
        // "&c[A]", and the orders come out as admin 0, vip 1 and member 2.
        config.set("prefixes", List.of("admin;&c[A] ;;&c", "broken entry", "vip;&6[V] ; *;&6", "member;&7;;&7"));
        for (String group : List.of("admin", "vip", "staff")) {
            luckPerms().createGroup(group);
        }
    }

    @Test
    void theEarliestConfiguredGroupWinsAndOthersGetTheLastRank() {
        ranks.load(config);
        StandInPlayer alice = server.join("Alice");
        luckPerms().setParent(alice.getUniqueId(), "vip");
        luckPerms().addParent(alice.getUniqueId(), "admin");
        // Alice is in both vip and admin. Admin is earlier in the list, so its order 0 wins even
        // though vip was set as her parent first.
        assertEquals(new RankEntry("admin", "&c[A]", "", "&c", 0), ranks.lookup(alice));
        StandInPlayer bob = server.join("Bob");
        // The malformed line is skipped without taking an order number.
        assertEquals(new RankEntry("member", "&7", "", "&7", 2), ranks.lookup(bob));
    }

    @Test
    void luckPermsSourceTakesTheMetaAndKeepsColourAndOrder() {
        config.set("prefix-source", "LuckPerms");
        ranks.load(config);
        luckPerms().setPrefix("vip", "&d<V> ", 10);
        StandInPlayer alice = server.join("Alice");
        luckPerms().setParent(alice.getUniqueId(), "vip");
        // The LuckPerms prefix keeps its trailing space, unlike the config prefix in the first
        // test. The colour &6 and order 1 still come from the vip line.
        assertEquals(new RankEntry("vip", "&d<V> ", "", "&6", 1), ranks.lookup(alice));
        StandInPlayer bob = server.join("Bob");
        luckPerms().setParent(bob.getUniqueId(), "staff");
        // Staff is not in the list, so it gets order 3, one past member's 2, and the same &7 as
        // the last line. Its prefix is empty because staff has none in LuckPerms.
        assertEquals(new RankEntry("staff", "", "", "&7", 3), ranks.lookup(bob));
    }

    @Test
    void teamNamesSortByOrderMarkTheVariantAndStayShort() {
        RankEntry vip = new RankEntry("vip+", "", "", "", 5);
        // Order 5 is padded to 005 so team names sort by rank. The no-argument form uses letter a,
        // and the + is dropped from vip+.
        assertEquals("lt_005a_vip", vip.teamName());
        assertEquals("lt_005d_vip", vip.teamName(true, true));
        // The name is cut to eight characters, so moderators becomes moderato and lt_012b_moderato
        // is 16 characters long.
        assertEquals("lt_012b_moderato", new RankEntry("moderators", "", "", "", 12).teamName(true, false));
    }
}
