/*
 * Boots the shared config plus a test-specific nametags or below-name section, creates the admin
 * and vip groups, and joins Zed as admin and Amy as vip. Each check reads the scoreboard team or
 * below-name objective that a given viewer's own scoreboard holds. Team names carry the rank's
 * place in the prefixes list and a state letter, so both the sort order and the variant are read
 * from the name. Config edits go through the console reload, and LuckPerms group or meta changes
 * show after two ticks.
 */
package de.garberel.luckTAB;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Team;
import org.bukkit.scoreboard.Team.Option;
import org.bukkit.scoreboard.Team.OptionStatus;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Jobs 5 (name tags and tab sorting), 6 (below-name) and 16 (live LuckPerms changes). */
class NameTagTest extends OnServer {

    private StandInPlayer zed;
    private StandInPlayer amy;

    /**
     * Groups must exist before join puts a player into them; Zed joins first, then Amy.
     */
    private void ranks(String extra) throws Exception {
        boot(CONFIG + extra);
        luckPerms().createGroup("admin");
        luckPerms().createGroup("vip");
        zed = join("Zed", "admin");
        amy = join("Amy", "vip");
    }

    /**
     * Reads the team from the viewer's scoreboard, so the result is what that viewer sees for the
     * target.
     */
    private Team teamOf(StandInPlayer viewer, StandInPlayer target) {
        return viewer.getScoreboard().getEntryTeam(target.getName());
    }

    /**
     * Edits the written config.yml in place and reloads from the console; if from does not occur
     * in the file, nothing changes. run adds one tick after the command.
     */
    private void reload(String from, String to) throws Exception {
        Path config = root.resolve("plugins/LuckTAB/config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
        run(server.console(), "/lucktab reload");
    }

    @Test
    void ranksSortInConfigOrderWithPrefixSuffixAndOptions() throws Exception {
        ranks("""
                nametags:
                  visibility: FOR_OTHER_TEAMS
                  collision: ALWAYS
                """);
        Team admin = teamOf(amy, zed);
        Team vip = teamOf(amy, amy);
        // The number is the group's place in the prefixes list, admin 0 and vip 1, and the letter
        // "a" marks the normal state.
        assertEquals("lt_000a_admin", admin.getName());
        assertEquals("lt_001a_vip", vip.getName());
        assertTrue(admin.getPrefix().startsWith("\u00a7c[Admin]"), admin.getPrefix());
        assertTrue(vip.getSuffix().endsWith("\u00a7e*"), vip.getSuffix());
        assertEquals(OptionStatus.FOR_OTHER_TEAMS, admin.getOption(Option.NAME_TAG_VISIBILITY));
        assertEquals(OptionStatus.ALWAYS, vip.getOption(Option.COLLISION_RULE));
    }

    @Test
    void sneakHiddenWorldsAndAfkMoveToTheirVariants() throws Exception {
        ranks("""
                nametags:
                  hide-on-sneak: true
                  hidden-worlds: [nether]
                """);
        zed.setSneaking(true);
        server.tick(1);
        Team hidden = teamOf(amy, zed);
        // Letter "b" is the hidden variant with visibility NEVER; sneaking selects it, and so does
        // standing in a world listed under hidden-worlds.
        assertEquals("lt_000b_admin", hidden.getName());
        assertEquals(OptionStatus.NEVER, hidden.getOption(Option.NAME_TAG_VISIBILITY));
        zed.setSneaking(false);
        server.tick(1);
        assertEquals("lt_000a_admin", teamOf(amy, zed).getName());
        zed.changeWorld(server.world("nether"));
        server.tick(1);
        assertEquals("lt_000b_admin", teamOf(amy, zed).getName());
        zed.changeWorld(server.world("world"));
        zed.setAfk(true);
        server.tick(40);
        Team afk = teamOf(amy, zed);
        // Letter "c" is the AFK variant, whose prefix puts "§7[AFK] " ahead of the rank prefix;
        // the AFK state takes up to 40 ticks to show here, not one.
        assertEquals("lt_000c_admin", afk.getName());
        assertTrue(afk.getPrefix().startsWith("\u00a77[AFK] \u00a7c[Admin]"), afk.getPrefix());
    }

    @Test
    void belowNameShowsEachPlayersNumberThenHealthThenNothing() throws Exception {
        ranks("""
                below-name:
                  enabled: true
                  type: number
                  value: "%player_ping%"
                """);
        // With type number and value %player_ping%, each player's score is their own ping: 80 for
        // Zed, 30 for Amy.
        zed.setPing(80);
        amy.setPing(30);
        server.tick(40);
        Objective below = amy.getScoreboard().getObjective(DisplaySlot.BELOW_NAME);
        assertEquals(80, below.getScore("Zed").getScore());
        assertEquals(30, below.getScore("Amy").getScore());
        // After the type changes, the objective is looked up anew, and its tracked criteria must
        // be health.
        reload("type: number", "type: health");
        server.tick(40);
        below = amy.getScoreboard().getObjective(DisplaySlot.BELOW_NAME);
        assertEquals("health", below.getTrackedCriteria().getName());
        // Disabling removes the objective right after the reload's single tick, with no further
        // wait.
        reload("enabled: true", "enabled: false");
        assertNull(amy.getScoreboard().getObjective(DisplaySlot.BELOW_NAME));
    }

    @Test
    void aGroupChangeShowsAtOnce() throws Exception {
        ranks("");
        // Moving Amy into admin shows within two ticks in her list name and in the team Zed sees;
        // the regex allows the space after "[Admin]" to be kept or trimmed.
        luckPerms().setParent(amy.getUniqueId(), "admin");
        server.tick(2);
        assertTrue(plain(amy.getPlayerListName()).matches("\\[Admin] ?Amy"), amy.getPlayerListName());
        assertEquals("lt_000a_admin", teamOf(zed, amy).getName());
    }

    @Test
    void prefixesComeFromLuckPermsMeta() throws Exception {
        // Inserting prefix-source right after the version line makes prefixes come from LuckPerms
        // meta: the vip prefix "&d<V> " renders as §d<V> followed by the vip name colour §6.
        boot(CONFIG.replace("version: 4", "version: 4\nprefix-source: luckperms"));
        luckPerms().createGroup("vip");
        luckPerms().setPrefix("vip", "&d<V> ", 10);
        amy = join("Amy", "vip");
        assertEquals("\u00a7d<V> \u00a76Amy", amy.getPlayerListName());
        // A new meta prefix reaches the list name within two ticks, without a rejoin.
        luckPerms().setPrefix("vip", "&d<W> ", 10);
        server.tick(2);
        assertEquals("<W> Amy", plain(amy.getPlayerListName()));
    }
}
