// The stand-in server's console: loads a plug-in jar, ticks 20 times a second and runs the verbs read from stdin.
package standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.*;
import org.bukkit.entity.Player;
import standin.luckperms.StandInLuckPerms;

public final class Console {
    private static final String HELP = String.join("\n",
            "join <name> [bedrock]", "quit <name>", "chat <name> <text>   (text starting with / runs that command)",
            "console <command line>", "tab <name> <partial command>", "world <name> <world>", "sneak <name> on|off",
            "op <name>", "perm <name> <permission>", "afk <name> on|off", "vanish <name> on|off", "ping <name> <ms>",
            "lp group <group> create", "lp group <group> prefix <priority> <text>",
            "lp group <group> suffix <priority> <text>", "lp user <name> parent set <group>",
            "lp user <name> parent add <group>", "show <name>", "stop");

    private final StandInServer server;

    private Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        // --spigot or --folia, before the jar, chooses the server the stand-in acts as (Paper without).
        StandInServer.Platform platform = args.length > 1 && args[0].equals("--spigot") ? StandInServer.Platform.SPIGOT
                : args.length > 1 && args[0].equals("--folia") ? StandInServer.Platform.FOLIA : StandInServer.Platform.PAPER;
        if (args.length != (platform == StandInServer.Platform.PAPER ? 1 : 2)) {
            System.err.println("Usage: java -jar standin-server-1.0-all.jar [--spigot | --folia] <plugin jar>");
            System.exit(2);
        }
        logToStdout();
        StandInServer server = new StandInServer(new File("").getAbsoluteFile(), platform);
        server.setEcho((name, text) -> print("[" + name + "] " + StandInServer.printable(text)));
        server.loadJar(new File(args[args.length - 1]));
        Console console = new Console(server);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (Exception ignored) {
                // End of input stops the server like "stop".
            }
            input.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        for (long tick = 0; ; tick++) {
            server.tick();
            // One line a second (20 ticks), as a person types: the plug-in's join refresh and loops
            // have run before the next line, also when lines are piped in at once.
            String line = tick % 20 == 0 ? input.poll() : null;
            if (line != null && !console.run(line)) {
                server.stop();
                System.out.flush();
                System.exit(0);
            }
            // The deadline moves 50 ms on from the previous deadline, not from now, so after a
            // slow tick the following ticks skip the sleep until the loop is back on schedule.
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
    }

    private static synchronized void print(String text) {
        System.out.println(text);
    }

    /** Log lines as {@code [Name] message}, {@code [Name] WARN message}, {@code [Name] SEVERE message}. */
    private static void logToStdout() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new ConsoleHandler() {
            @Override
            public void publish(LogRecord record) {
                String name = record.getLoggerName() == null || record.getLoggerName().isEmpty()
                        || record.getLoggerName().equals("Minecraft") ? "Server" : record.getLoggerName();
                String level = record.getLevel() == Level.WARNING ? "WARN "
                        : record.getLevel() == Level.SEVERE ? "SEVERE " : "";
                String message = getFormatter().formatMessage(record);
                StringWriter trace = new StringWriter();
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                }
                print("[" + name + "] " + level + message + (trace.toString().isEmpty() ? "" : "\n" + trace.toString().strip()));
            }
        });
    }

    /** Runs one verb; false on stop. */
    private boolean run(String line) {
        String[] w = line.strip().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "help" -> print(HELP);
                case "stop" -> {
                    return false;
                }
                case "join" -> server.join(w[1], w.length > 2 && w[2].equals("bedrock"));
                case "quit" -> server.quit(player(w[1]));
                case "chat" -> {
                    String text = rest(line, 2);
                    if (text.startsWith("/")) {
                        server.dispatch(player(w[1]), text);
                    } else {
                        player(w[1]).chat(text);
                    }
                }
                case "console" -> server.dispatch(server.console(), rest(line, 1));
                case "tab" -> print("[tab] " + String.join(", ", server.tabComplete(player(w[1]), restRaw(line, 2))));
                case "world" -> player(w[1]).changeWorld(server.world(w[2]));
                case "sneak" -> player(w[1]).setSneaking(on(w[2]));
                case "op" -> player(w[1]).setOp(true);
                case "perm" -> player(w[1]).grant(w[2]);
                case "afk" -> player(w[1]).setAfk(on(w[2]));
                case "vanish" -> player(w[1]).setVanished(on(w[2]));
                case "ping" -> player(w[1]).setPing(Integer.parseInt(w[2]));
                case "show" -> server.show(player(w[1])).forEach(Console::print);
                case "lp" -> luckPerms(line, w);
                default -> print("Unknown verb " + w[0] + " - try help");
            }
        } catch (RuntimeException e) {
            print("Cannot run '" + line + "': " + e);
        }
        return true;
    }

    private void luckPerms(String line, String[] w) {
        StandInLuckPerms lp = StandInLuckPerms.get();
        if (w[1].equals("group") && w[3].equals("create")) {
            lp.createGroup(w[2]);
        } else if (w[1].equals("group") && w[3].equals("prefix")) {
            lp.setPrefix(w[2], restRaw(line, 5), Integer.parseInt(w[4]));
        } else if (w[1].equals("group") && w[3].equals("suffix")) {
            lp.setSuffix(w[2], restRaw(line, 5), Integer.parseInt(w[4]));
        } else if (w[1].equals("user") && w[3].equals("parent") && w[4].equals("set")) {
            lp.setParent(uuid(w[2]), w[5]);
        } else if (w[1].equals("user") && w[3].equals("parent") && w[4].equals("add")) {
            lp.addParent(uuid(w[2]), w[5]);
        } else {
            print("Unknown lp command - try help");
        }
    }

    private UUID uuid(String name) {
        Player player = server.getPlayerExact(name);
        // A name with no online player gets the UUID an offline-mode server derives from the name,
        // so lp user commands can name a player who has not joined.
        return player != null ? player.getUniqueId()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private StandInPlayer player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name);
        }
        return (StandInPlayer) player;
    }

    private static boolean on(String word) {
        return word.equalsIgnoreCase("on") || word.equalsIgnoreCase("true");
    }

    /** The line after its first {@code words} words, trimmed. */
    private static String rest(String line, int words) {
        return restRaw(line, words).strip();
    }

    /** The line after its first {@code words} words, keeping a trailing space (it asks to complete an empty word). */
    private static String restRaw(String line, int words) {
        // For example, restRaw("tab Ann /luck ", 2) gives "/luck " with its trailing space, and a
        // line with fewer words than asked for gives an empty string.
        String rest = line.stripLeading();
        for (int i = 0; i < words; i++) {
            int space = rest.indexOf(' ');
            rest = space < 0 ? "" : rest.substring(space + 1).stripLeading();
        }
        return rest;
    }
}
