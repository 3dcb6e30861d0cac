// Stand-in for the server's CommandMap: labels, aliases and prefix:label forms, dispatch and tab completion.
package standin;

import java.util.*;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.command.*;

public final class StandInCommandMap implements CommandMap {
    private final Map<String, Command> known = new TreeMap<>();

    @Override
    public synchronized boolean register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ROOT);
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        known.put(prefix + ":" + label, command);
        for (String alias : command.getAliases()) {
            known.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            known.put(prefix + ":" + alias.toLowerCase(Locale.ROOT), command);
        }
        // Unlike Bukkit's SimpleCommandMap, command.register(this) is never called on the
        // registered command.
        return known.putIfAbsent(label, command) == null || known.get(label) == command;
    }

    @Override
    public synchronized Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line (without the slash); false when no such command exists. */
    boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = getCommand(words[0]);
        if (command == null) {
            return false;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            // Bukkit's SimpleCommandMap.dispatch wraps such an exception in a CommandException;
            // this stub logs it and tells the sender instead.
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Unhandled exception executing '" + line + "'", e);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Completes the last word of a partial command line (without the slash). */
    List<String> tabComplete(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        List<String> result = new ArrayList<>();
        if (space < 0) {
            synchronized (this) {
                for (Map.Entry<String, Command> entry : known.entrySet()) {
                    String permission = entry.getValue().getPermission();
                    if (entry.getKey().startsWith(line.toLowerCase(Locale.ROOT))
                            && (permission == null || sender.hasPermission(permission))) {
                        result.add(entry.getKey());
                    }
                }
            }
            return result;
        }
        Command command = getCommand(line.substring(0, space));
        if (command != null) {
            String[] args = line.substring(space + 1).split(" ", -1);
            result.addAll(command.tabComplete(sender, line.substring(0, space), args));
        }
        return result;
    }
}
