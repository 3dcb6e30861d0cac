/*
 * Boots the plugin with one chat config and checks, on Paper and on Spigot, the formatted line
 * each viewer receives, the mention highlight and sound, and the click and hover on the sender's
 * name. Groups are created before the players join, so each player's group sets their prefix and
 * name color.
 */
package de.garberel.luckTAB;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;
import standin.StandInServer;

/** Job 7: chat format on Paper's AsyncChatEvent and on Spigot's AsyncPlayerChatEvent. */
class ChatTest extends OnServer {

    /**
     * Each prefixes entry has four semicolon fields; in the assertions the fourth colors the
     * sender's name, as &b gives §bBob for vip. The rich prefix holds a literal percent sign.
     */
    static final String CHAT = """
            version: 4
            prefixes:
              - "vip;&6[VIP];;&b"
              - "rich;&6100%;;&e"
              - "default;&7;;&7"
            chatFormat: "%chatPrefix% %playerName% &8» &7%message%"
            chat:
              hover: ["&7Group: %lucktab_group%"]
              click: {action: suggest_command, value: "/msg %player% "}
              mentions: {format: "&e@%player%&r", sound: ENTITY_EXPERIENCE_ORB_PICKUP}
            """;

    @Test
    void paperChatFormatsNameHoverClickAndMentions() throws Exception {
        boot(CHAT);
        luckPerms().createGroup("vip");
        StandInPlayer alice = join("Alice", null);
        StandInPlayer bob = join("Bob", "vip");
        // The mention is typed in lower case, but the line must show the player's own spelling,
        // @Alice.
        bob.chat("hi @alice");
        server.tick(1);
        for (StandInPlayer viewer : new StandInPlayer[] {alice, bob}) {
            String line = viewer.messages().get(viewer.messages().size() - 1);
            assertEquals("[VIP] Bob » hi @Alice", plain(line));
            assertTrue(line.contains("§bBob") && line.contains("§e@Alice"), line);
            assertTrue(line.contains("» §7hi "), line);
        }
        // Only the mentioned player hears the sound; Bob sent the message and is not mentioned, so
        // he hears none.
        assertEquals(List.of("ENTITY_EXPERIENCE_ORB_PICKUP"), alice.sounds());
        assertTrue(bob.sounds().isEmpty());
        // Kept so the unresolved mention below can be shown to add no sound.
        int heard = alice.sounds().size();

        // The first part of Alice's latest component with a click event is the name; its click and
        // hover are the chat.click and chat.hover settings with Bob's name and group filled in.
        Component name = find(alice.components().get(alice.components().size() - 1));
        assertEquals(ClickEvent.suggestCommand("/msg Bob "), name.clickEvent());
        Component hover = (Component) name.hoverEvent().value();
        assertEquals("Group: vip", PlainTextComponentSerializer.plainText().serialize(hover));

        // @nobody matches no online player, so it stays plain text and plays no sound.
        bob.chat("hi @nobody");
        server.tick(1);
        assertEquals("[VIP] Bob » hi @nobody", plain(alice.messages().get(alice.messages().size() - 1)));
        assertEquals(heard, alice.sounds().size());
    }

    /**
     * Depth-first search, parent before children, for the first component with a click event; null
     * when none has one.
     */
    private static Component find(Component component) {
        if (component.clickEvent() != null) {
            return component;
        }
        for (Component child : component.children()) {
            Component found = find(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void spigotFormatKeepsPercentInPrefixAndHighlightsMentions() throws Exception {
        // Spigot platform: the percent sign in the rich prefix must come through as text in the
        // formatted line.
        boot(CHAT, StandInServer.Platform.SPIGOT);
        luckPerms().createGroup("rich");
        StandInPlayer alice = join("Alice", null);
        StandInPlayer bob = join("Bob", "rich");
        bob.chat("hi @alice");
        server.tick(1);
        for (StandInPlayer viewer : new StandInPlayer[] {alice, bob}) {
            String line = viewer.messages().get(viewer.messages().size() - 1);
            assertEquals("100% Bob » hi @Alice", plain(line));
            assertTrue(line.contains("§eBob") && line.contains("§7hi §e@Alice"), line);
        }
        assertTrue(alice.sounds().contains("ENTITY_EXPERIENCE_ORB_PICKUP"));
    }
}
