package de.garberel.luckTAB.listener;

import de.garberel.luckTAB.LuckTAB;
import de.garberel.luckTAB.text.PaperText;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Renders the {@code chatFormat} config template for chat using Paper's
 * {@link AsyncChatEvent}. The format is assembled as an Adventure component so
 * hover/click actions can be attached to the {@code %playerName%} slot, and
 * mention highlighting is applied to the message inside the chat renderer.
 */
public final class PaperChatListener extends ChatFormatter implements Listener {

    public PaperChatListener(final LuckTAB plugin) {
        super(plugin);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(final AsyncChatEvent event) {
        if (!chatFormatEnabled()) {
            return;
        }
        final Player sender = event.getPlayer();
        final String[] parts = formatParts(sender, MESSAGE_SENTINEL);
        final Component before = component(parts[0]);
        final Component after = component(parts[2]);
        // The name slot carries the rank colour and the hover/click interactivity.
        final Component name = PaperText.interactive(render(parts[1]), hoverText(sender),
                clickAction(), clickValue(sender));
        final Component line = before.append(name).append(after);
        // Mentions are applied once, so the mentioned player hears the sound once, not per viewer.
        final Component message = mentions(event.message(), sender);
        // The message takes the place of the token, and with it the colour written before %message%.
        event.renderer((source, sourceDisplayName, original, viewer) -> line.replaceText(
                replace -> replace.matchLiteral(MESSAGE_SENTINEL).replacement(message)));
    }

    /** Highlights mentions in the message component. */
    private Component mentions(final Component message, final Player sender) {
        final String plain = PaperText.plain(message);
        final String highlighted = applyMentions(plain, sender);
        return plain.equals(highlighted) ? message : PaperText.component(highlighted);
    }

    /** Renders a config template (colours + gradient) to an Adventure component. */
    private Component component(final String raw) {
        return PaperText.component(render(raw));
    }

    private String render(final String raw) {
        return this.plugin.text().parse(this.plugin.text().gradient(raw, this.plugin.text().gradientOffset()));
    }
}
