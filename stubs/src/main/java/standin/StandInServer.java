// Stand-in for a Paper server (or a Spigot or Folia one): an in-memory org.bukkit.Server that loads plug-ins, joins
// players and ticks on demand.
package standin;

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.*;
import standin.luckperms.StandInLuckPerms;

public final class StandInServer implements Server {
    private static final Pattern HEX = Pattern.compile("\u00a7x((?:\u00a7[0-9a-fA-F]){6})");

    /** The server the stand-in acts as: what the plug-in's class loader serves and how players chat. */
    public enum Platform {
        PAPER, SPIGOT, FOLIA
    }

    private final File root;
    private final Platform platform;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final StandInCommandMap commandMap = new StandInCommandMap();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this, commandMap);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInScoreboard.Manager scoreboards = new StandInScoreboard.Manager();
    private final Map<UUID, StandInPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<String, Object> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
    private final List<JavaPlugin> loaded = new ArrayList<>();
    final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final StandInSender console = new StandInSender(this, "CONSOLE");
    private final long[] tickNanos = new long[100];
    private long ticks;
    private volatile BiConsumer<String, String> echo;

    /** Starts a Paper server rooted at {@code root} (plug-in data under {@code plugins/}) and makes it Bukkit's server. */
    public StandInServer(File root) {
        this(root, Platform.PAPER);
    }

    public StandInServer(File root, Platform platform) {
        this.root = root;
        this.platform = platform;
        Bukkit.setServer(this);
        world("world");
        for (String name : List.of("LuckPerms", "PlaceholderAPI", "floodgate", "ProtocolLib")) {
            pluginManager.add(new SimplePlugin(this, name, new File(root, "plugins/" + name)));
        }
        StandInLuckPerms.install();
    }

    public void removePlugin(String name) {
        pluginManager.remove(name);
    }

    /** Sends every message and sound to {@code sink} as (receiver name, text) as it arrives. */
    public void setEcho(BiConsumer<String, String> sink) {
        this.echo = sink;
    }

    void echo(String name, String text) {
        BiConsumer<String, String> sink = echo;
        if (sink != null) {
            sink.accept(name, text);
        }
    }

    /** PlaceholderAPI's registered expansions, by identifier. */
    public Map<String, PlaceholderExpansion> expansions() {
        return expansions;
    }

    /** Loads and enables the plug-in whose plugin.yml the class's loader serves (for tests). */
    public <T extends JavaPlugin> T load(Class<T> mainClass) {
        try (InputStream in = mainClass.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml beside " + mainClass.getName());
            }
            File file = new File(mainClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            T plugin = mainClass.getDeclaredConstructor().newInstance();
            enable(plugin, new PluginDescriptionFile(in), file, mainClass.getClassLoader());
            return plugin;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load " + mainClass.getName(), e);
        }
    }

    /** Loads and enables a plug-in jar (or classes folder) in its own class loader, as this platform serves it. */
    public JavaPlugin loadJar(File jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new PluginClassLoader(jar.toURI().toURL(), StandInServer.class.getClassLoader(), platform);
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IOException("No plugin.yml in " + jar);
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        enable(plugin, description, jar, loader);
        return plugin;
    }

    private void enable(JavaPlugin plugin, PluginDescriptionFile description, File file, ClassLoader loader) {
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), file, loader);
        pluginManager.add(plugin);
        loaded.add(plugin);
        description.getPermissions().forEach((name, value) -> permissionDefaults.put(name.toLowerCase(Locale.ROOT),
                value instanceof Map<?, ?> map && map.get("default") != null ? map.get("default") : "op"));
        description.getCommands().forEach((name, map) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            command.setDescription((String) map.get("description"));
            if (map.get("usage") != null) {
                command.setUsage(String.valueOf(map.get("usage")));
            }
            command.setPermission((String) map.get("permission"));
            Object aliases = map.get("aliases");
            if (aliases instanceof List<?> list) {
                command.setAliases(list.stream().map(String::valueOf).toList());
            } else if (aliases != null) {
                command.setAliases(List.of(String.valueOf(aliases)));
            }
            commandMap.register(description.getName(), command);
        });
        logger.info("Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), t);
            disable(plugin);
        }
    }

    /** Disables a plug-in: onDisable, then its tasks and listeners go. */
    public void disable(Plugin plugin) {
        if (plugin instanceof JavaPlugin java && java.isEnabled()) {
            try {
                java.setEnabled(false);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
            }
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregister(plugin);
    }

    /** Disables every loaded plug-in, the last loaded first. */
    public void stop() {
        for (int i = loaded.size() - 1; i >= 0; i--) {
            disable(loaded.get(i));
        }
    }

    boolean permissionDefault(String permission, boolean op) {
        Object value = permissionDefaults.get(permission.toLowerCase(Locale.ROOT));
        String mode = value == null ? "op" : String.valueOf(value).toLowerCase(Locale.ROOT).replace("_", " ");
        return switch (mode) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    /** Runs one tick: the sync tasks that are due. */
    public void tick() {
        // Time stands still between calls: the sync tasks that are due run only when the caller
        // ticks, while a real server ticks by itself about 20 times a second.
        long start = System.nanoTime();
        scheduler.tick();
        synchronized (tickNanos) {
            tickNanos[(int) (ticks++ % tickNanos.length)] = System.nanoTime() - start;
        }
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    public StandInPlayer join(String name) {
        return join(name, false);
    }

    /** Joins a player (a Bedrock one through Floodgate when asked) and fires PlayerJoinEvent. */
    public StandInPlayer join(String name, boolean bedrock) {
        // Every player gets the name-based UUID that a server in offline mode derives from
        // "OfflinePlayer:" plus the name, never an account UUID looked up online, even though
        // getOnlineMode reports true.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, uuid, bedrock, world("world"), scoreboards.getMainScoreboard());
        StandInLuckPerms.get().loadUser(uuid, name);
        players.put(uuid, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.leave();
    }

    /** Runs a command line as the sender; an unknown command answers with a message. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        if (commandMap.dispatch(sender, line)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    public List<String> tabComplete(CommandSender sender, String partialLine) {
        return commandMap.tabComplete(sender, partialLine.startsWith("/") ? partialLine.substring(1) : partialLine);
    }

    public CommandSender console() {
        return console;
    }

    public World world(String name) {
        return worlds.computeIfAbsent(name, StandInWorld::new);
    }

    /** Shows § codes as &amp; codes, hex colours as {@code &#rrggbb}. */
    public static String printable(String text) {
        if (text == null) {
            return "";
        }
        Matcher matcher = HEX.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(out, "&#" + matcher.group(1).replace("\u00a7", ""));
        }
        return matcher.appendTail(out).toString().replace('\u00a7', '&');
    }

    private static String legacy(Component component) {
        return StandInSender.LEGACY.serialize(component);
    }

    private static String tagged(Team team, String name) {
        return team == null ? name : team.getPrefix() + name + team.getSuffix();
    }

    /** The lines {@code show <player>} prints: tab list, header and footer, sidebar, name tags. */
    public List<String> show(StandInPlayer viewer) {
        List<String> lines = new ArrayList<>();
        Scoreboard board = viewer.getScoreboard();
        lines.add("Tab list:");
        List<StandInPlayer> visible = new ArrayList<>();
        // Rows as {name, text}: the players this viewer sees, then the rows sent as packets.
        List<String[]> rows = new ArrayList<>();
        for (Player player : getOnlinePlayers()) {
            if (viewer.canSee(player)) {
                StandInPlayer shown = (StandInPlayer) player;
                visible.add(shown);
                rows.add(new String[] {shown.getName(), shown.hasPlayerListName() ? shown.getPlayerListName()
                        : tagged(board.getEntryTeam(shown.getName()), shown.getName())});
            }
        }
        rows.addAll(viewer.packets().rows());
        rows.sort(Comparator.comparing((String[] row) -> {
            Team team = board.getEntryTeam(row[0]);
            return team == null ? "" : team.getName();
        }).thenComparing(row -> row[0], String.CASE_INSENSITIVE_ORDER));
        for (String[] row : rows) {
            lines.add("  " + printable(row[1]));
        }
        lines.add("Header: " + printable(viewer.getPlayerListHeader()).replace("\n", "\n        "));
        lines.add("Footer: " + printable(viewer.getPlayerListFooter()).replace("\n", "\n        "));
        Objective sidebar = board.getObjective(DisplaySlot.SIDEBAR);
        List<String> packetSidebar = viewer.packets().sidebar();
        if (sidebar == null && packetSidebar != null) {
            lines.add("Sidebar: " + printable(packetSidebar.get(0)));
            packetSidebar.subList(1, packetSidebar.size()).forEach(line -> lines.add("  " + printable(line)));
        } else if (sidebar == null) {
            lines.add("Sidebar: none");
        } else {
            lines.add("Sidebar: " + printable(sidebar.getDisplayName()));
            List<Score> scores = new ArrayList<>(((StandInScoreboard.Obj) sidebar).scores().values());
            scores.sort(Comparator.comparingInt(Score::getScore).reversed().thenComparing(Score::getEntry));
            for (Score score : scores) {
                String text = score.customName() != null ? legacy(score.customName())
                        : tagged(board.getEntryTeam(score.getEntry()), score.getEntry());
                StandInNumberFormat format = (StandInNumberFormat) (score.numberFormat() != null
                        ? score.numberFormat() : sidebar.numberFormat());
                String number = format == null ? String.valueOf(score.getScore())
                        : format.fixed() == null ? "" : legacy(format.fixed());
                lines.add("  " + printable(text) + (number.isEmpty() ? "" : " | " + printable(number)));
            }
        }
        Objective below = board.getObjective(DisplaySlot.BELOW_NAME);
        for (StandInPlayer other : visible) {
            if (other == viewer) {
                continue;
            }
            Team team = board.getEntryTeam(other.getName());
            String tag = team != null && team.getOption(Team.Option.NAME_TAG_VISIBILITY) == Team.OptionStatus.NEVER
                    ? "hidden" : printable(tagged(team, other.getName()));
            String value = "";
            if (below != null) {
                int number = "health".equals(below.getTrackedCriteria().getName()) ? 20 : below.getScore(other.getName()).getScore();
                value = " | below: " + number + " " + printable(below.getDisplayName());
            }
            lines.add("Name tag of " + other.getName() + ": " + tag + value);
        }
        return lines;
    }

    public Platform platform() {
        return platform;
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    @Override
    public String getName() {
        return switch (platform) {
            case PAPER -> "Paper";
            case SPIGOT -> "Spigot";
            case FOLIA -> "Folia";
        };
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public boolean getOnlineMode() {
        // A fixed true, where a real server returns its online-mode setting.
        return true;
    }

    @Override
    public int getMaxPlayers() {
        // A fixed 20, where a real server returns its configured player limit.
        return 20;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public World getWorld(String name) {
        // An unknown name creates and keeps a new world here, whereas Bukkit's getWorld returns
        // null for a world that is not loaded.
        return world(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Refused on Folia, which has region schedulers instead. */
    @Override
    public BukkitScheduler getScheduler() {
        if (platform == Platform.FOLIA) {
            throw new UnsupportedOperationException("Folia has no BukkitScheduler - use the region schedulers");
        }
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboards;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand plugin ? plugin : null;
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getUpdateFolderFile() {
        return new File(root, "plugins/update");
    }

    @Override
    public String getResourcePack() {
        return "";
    }

    @Override
    public double[] getTPS() {
        double tps = Math.min(20.0, 1000.0 / Math.max(getAverageTickTime(), 1e-9));
        return new double[] {tps, tps, tps};
    }

    @Override
    public double getAverageTickTime() {
        synchronized (tickNanos) {
            int count = (int) Math.min(ticks, tickNanos.length);
            long sum = 0;
            for (int i = 0; i < count; i++) {
                sum += tickNanos[i];
            }
            return count == 0 ? 0.0 : sum / (count * 1_000_000.0);
        }
    }
}
