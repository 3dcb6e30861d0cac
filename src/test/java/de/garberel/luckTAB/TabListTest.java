/*
 * Before each test, one shared config is booted and the vip and grad groups are created. The
 * config sets ranks, an animated name suffix with an icon, same-world listing, several header
 * designs and a Bedrock sidebar design. Animated values are checked with over, which collects each
 * distinct printable value seen across many ticks. Other tests cover AFK, vanish, rejoin, header
 * choice by world, priority, permission and frames, visibility across worlds, and Bedrock players.
 */
package de.garberel.luckTAB;

import static org.junit.jupiter.api.Assertions.*;
import static standin.StandInServer.printable;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Jobs 2, 3, 20 and 23: tab list names, header/footer designs, same-world list, Bedrock players. */
class TabListTest extends OnServer {

    /**
     * The name-suffix " %anim_x%:star:" renders as a space, frame A or B of animation x, then the
     * star icon "#".
     */
    private static final String TAB = """
            version: 4
            prefixes:
              - "vip;&6[VIP];&e*;&6"
              - "grad;<gradient:#FF0000:#0000FF>GG</gradient>;;&7"
              - "default;&7;;&7"
            tab-list:
              name-suffix: " %anim_x%:star:"
              show-only-same-world: true
            animations:
              x:
                interval: 20
                frames: ["A", "B"]
            icons:
              star: "#"
            header-footer:
              frame-interval: 20
              designs:
                default:
                  header: ["D"]
                  footer: ["F %player%"]
                nether:
                  header: ["N"]
                low:
                  worlds: [end]
                  priority: 1
                  header: ["L"]
                high:
                  worlds: [end]
                  priority: 5
                  header: ["H"]
                staff:
                  permission: lt.staff
                  header: ["S"]
                anim:
                  worlds: [frames]
                  frames:
                    - header: "F1"
                    - header: "F2"
            scoreboard:
              designs:
                default:
                  title: "Java"
                  lines: ["x"]
                bedrock:
                  platform: bedrock
                  title: "Bedrock"
                  lines: ["x"]
            """;

    /**
     * The groups are created after boot but before any join, since join can only set a parent that
     * exists.
     */
    @BeforeEach
    void start() throws Exception {
        boot(TAB);
        luckPerms().createGroup("vip");
        luckPerms().createGroup("grad");
    }

    /**
     * Ticks one at a time and records the printable form after each tick; duplicates collapse, so
     * two frames with interval 20 over 40 ticks give a set of two.
     */
    private Set<String> over(int ticks, Supplier<String> seen) {
        Set<String> all = new HashSet<>();
        for (int i = 0; i < ticks; i++) {
            server.tick();
            all.add(printable(seen.get()));
        }
        return all;
    }

    @Test
    void listNameJoinsRankNameSuffixAnimationAndIcon() {
        StandInPlayer alice = join("Alice", "vip");
        // Prefix "&6[VIP]", name colour "&6", suffix "&e*", then " A#" or " B#"; 40 ticks cover
        // both frames of the 20-tick animation.
        assertEquals(Set.of("&6[VIP]&6Alice&e* A#", "&6[VIP]&6Alice&e* B#"), over(40, alice::getPlayerListName));

        StandInPlayer bob = join("Bob", "grad");
        String name = printable(bob.getPlayerListName());
        // The gradient prefix renders each of its two G letters after its own hex colour code,
        // followed by grad's name colour &7.
        assertTrue(name.matches("(&#[0-9A-Fa-f]{6}G){2}&7Bob [AB]#"), name);

        alice.setAfk(true);
        server.tick(2);
        name = printable(alice.getPlayerListName());
        // AFK prepends "&7[AFK] " and changes the name colour from &6 to &7, while the rank prefix
        // and suffix stay.
        assertTrue(name.matches("&7\\[AFK] &6\\[VIP]&7Alice&e\\* [AB]#"), name);
    }

    @Test
    void vanishedPlayerGetsPlainListNameUntilVisible() {
        StandInPlayer alice = join("Alice", "vip");
        alice.setVanished(true);
        server.tick(2);
        // While vanished, the list name is the bare player name, with no rank or suffix.
        assertEquals("Alice", alice.getPlayerListName());
        alice.setVanished(false);
        server.tick(2);
        assertTrue(printable(alice.getPlayerListName()).startsWith("&6[VIP]&6Alice"));
    }

    @Test
    void rejoiningPlayerGetsListNameAndHeaderAgain() {
        // The rejoin passes no group, so the rank and the default header and footer come back from
        // the stored vip parent and the design rules.
        server.quit(join("Alice", "vip"));
        StandInPlayer alice = join("Alice", null);
        assertTrue(printable(alice.getPlayerListName()).startsWith("&6[VIP]&6Alice"));
        assertEquals("D", alice.getPlayerListHeader());
        assertEquals("F Alice", alice.getPlayerListFooter());
    }

    @Test
    void headerDesignByWorldPriorityPermissionAndFrames() {
        StandInPlayer alice = join("Alice", null);
        assertEquals("D", alice.getPlayerListHeader());
        alice.changeWorld(server.world("nether"));
        assertEquals("N", alice.getPlayerListHeader());
        alice.changeWorld(server.world("end"));
        // Both low and high match the end world; high wins with priority 5 over 1.
        assertEquals("H", alice.getPlayerListHeader());

        StandInPlayer bob = server.join("Bob");
        bob.grant("lt.staff");
        server.tick(10);
        // Bob joins through server.join so the permission is granted before the ten-tick refresh;
        // the staff design then wins over the default.
        assertEquals("S", bob.getPlayerListHeader());

        alice.changeWorld(server.world("frames"));
        // The frames design alternates between F1 and F2; 60 ticks at frame-interval 20 show both.
        assertEquals(Set.of("F1", "F2"), over(60, alice::getPlayerListHeader));
    }

    @Test
    void onlyPlayersInTheSameWorldAreListed() {
        StandInPlayer alice = join("Alice", null);
        StandInPlayer bob = join("Bob", null);
        // With show-only-same-world on, two players see each other only while they share a world,
        // checked in both directions.
        assertTrue(alice.canSee(bob));
        bob.changeWorld(server.world("nether"));
        server.tick();
        assertFalse(alice.canSee(bob));
        assertFalse(bob.canSee(alice));
        bob.changeWorld(server.world("world"));
        server.tick();
        assertTrue(alice.canSee(bob) && bob.canSee(alice));

        // Hidden when leaving, seen again after rejoining into the viewer's world.
        bob.changeWorld(server.world("nether"));
        // Bob quits while hidden in the nether and rejoins into the default world, where Alice
        // must see him again.
        server.tick();
        server.quit(bob);
        server.tick();
        StandInPlayer back = join("Bob", null);
        server.tick();
        assertTrue(alice.canSee(back));
    }

    @Test
    void bedrockPlayerGetsBedrockDesignWithoutAnimations() {
        // The second argument joins Steve as a Bedrock player, who gets the design marked platform
        // bedrock.
        StandInPlayer steve = server.join("Steve", true);
        StandInPlayer alice = join("Alice", null);
        assertTrue(server.show(steve).contains("Sidebar: Bedrock"));
        assertTrue(server.show(alice).contains("Sidebar: Java"));
        // Steve's suffix stays on frame A across 40 ticks, so Bedrock players get no animation,
        // while Alice sees both frames.
        assertEquals(Set.of("&7&7Steve A#"), over(40, steve::getPlayerListName));
        assertEquals(2, over(40, alice::getPlayerListName).size());
    }
}
