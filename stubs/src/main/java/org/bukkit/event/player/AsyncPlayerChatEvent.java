// Stand-in for the Bukkit API's org.bukkit.event.player.AsyncPlayerChatEvent.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private String message;
    private String format = "<%1$s> %2$s";
    private final Set<Player> recipients;

    /**
     * The async flag is ignored here; in Bukkit it goes to Event and comes back from
     * isAsynchronous.
     */
    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        super(who);
        this.message = message;
        this.recipients = players;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        // Checked as Spigot does: the format must accept the name and the message.
        String.format(format, player.getDisplayName(), message);
        this.format = format;
    }

    public Set<Player> getRecipients() {
        return recipients;
    }
}
