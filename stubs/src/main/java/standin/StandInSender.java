// Stand-in for the server's command senders (the console; the base of players): records what they receive.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.command.CommandSender;

public class StandInSender implements CommandSender {
    /** Legacy § text with hex colours in the §x§r§r§g§g§b§b form, as the server reads and prints it. */
    public static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('\u00a7').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    protected final StandInServer server;
    private final String name;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<Component> components = new CopyOnWriteArrayList<>();

    public StandInSender(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.echo(name, message);
    }

    @Override
    public void sendMessage(Component message) {
        components.add(message);
        sendMessage(LEGACY.serialize(message));
    }

    /** Every message received, as legacy § text. */
    public List<String> messages() {
        return messages;
    }

    /** The messages received as components. */
    public List<Component> components() {
        return components;
    }
}
