// Stand-in for the Paper API's io.papermc.paper.event.player.AsyncChatEvent (only the members LuckTAB and the stand-in server call).
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * Chat event whose async argument is ignored here, while Paper passes it on so the event reports
 * itself as asynchronous.
 */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Audience> viewers;
    private ChatRenderer renderer = ChatRenderer.defaultRenderer();
    private Component message;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(player);
        this.viewers = viewers;
        this.message = message;
    }

    public Set<Audience> viewers() {
        return viewers;
    }

    public ChatRenderer renderer() {
        return renderer;
    }

    public void renderer(ChatRenderer renderer) {
        this.renderer = renderer;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
        this.message = message;
    }
}
