package de.garberel.luckTAB.listener;

import de.garberel.luckTAB.LuckTAB;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Renders the {@code chatFormat} config template for chat via
 * {@link AsyncPlayerChatEvent#setFormat}, applying mentions to the message.
 */
public final class LegacyChatListener extends ChatFormatter implements Listener {

    public LegacyChatListener(final LuckTAB plugin) {
        super(plugin);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(final AsyncPlayerChatEvent event) {
        if (!chatFormatEnabled()) {
            return;
        }
        // Mentions highlight + ping before we lock in the format.
        final String message = applyMentions(event.getMessage(), event.getPlayer());
        if (!message.equals(event.getMessage())) {
            event.setMessage(message);
        }
        String format = buildFormat(event.getPlayer(), MESSAGE_SENTINEL);
        format = this.plugin.text().hexToLegacy(format);
        // Any other '%' is escaped, so String.format prints it as it is.
        event.setFormat(format.replace("%", "%%").replace(MESSAGE_SENTINEL, "%2$s"));
    }
}
