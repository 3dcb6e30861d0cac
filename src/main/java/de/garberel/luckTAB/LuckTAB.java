package de.garberel.luckTAB;

import de.garberel.luckTAB.command.LuckTabCommand;
import de.garberel.luckTAB.command.ToggleCommand;
import de.garberel.luckTAB.config.ConfigHistory;
import de.garberel.luckTAB.display.BelowNameDisplay;
import de.garberel.luckTAB.display.FakeTabEntries;
import de.garberel.luckTAB.display.PacketSidebar;
import de.garberel.luckTAB.display.SidebarDisplay;
import de.garberel.luckTAB.display.TabListDisplay;
import de.garberel.luckTAB.display.TeamDisplay;
import de.garberel.luckTAB.display.WorldTabFilter;
import de.garberel.luckTAB.hook.LuckTabExpansion;
import de.garberel.luckTAB.listener.LegacyChatListener;
import de.garberel.luckTAB.listener.PaperChatListener;
import de.garberel.luckTAB.listener.PlayerConnectionListener;
import de.garberel.luckTAB.listener.PlayerStateListener;
import org.bstats.bukkit.Metrics;
import de.garberel.luckTAB.migration.LuckPermsMigrator;
import de.garberel.luckTAB.rank.RankRegistry;
import de.garberel.luckTAB.text.TextRenderer;
import de.garberel.luckTAB.update.AutoUpdate;
import de.garberel.luckTAB.update.UpdateChecker;
import de.garberel.luckTAB.util.Afk;
import de.garberel.luckTAB.util.Bedrock;
import de.garberel.luckTAB.util.Benchmark;
import de.garberel.luckTAB.util.SchedulerAdapter;
import de.garberel.luckTAB.util.Toggles;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The plugin entry point. After setup, two timers run: a fast animation loop and a 40-tick static
 * loop. On Folia both are reduced to tab list work and rank refreshes.
 */
public final class LuckTAB extends JavaPlugin {

    /**
     * Tick interval of the animation loop when the configuration contains no
     * animations.
     */
    private static final long INTERVAL_PLAIN = 10L;

    /**
     * Tick interval while the configuration contains animations like
     * {@code %anim_fire%} or {@code <gradient:...>} - animations stay smooth.
     */
    private static final long INTERVAL_ANIMATION = 2L;

    /**
     * The bStats plugin id for LuckTAB.
     */
    private static final int BSTATS_PLUGIN_ID = 32022;

    /**
     * Fallback Bedrock update interval, used when the config provides no value.
     */
    private static final long DEFAULT_BEDROCK_INTERVAL = 20L;

    /**
     * Tick interval of the static loop (rank changes, team sorting, below-name).
     */
    private static final long INTERVAL_STATIC = 40L;

    private LuckPerms luckPerms;

    private boolean paper;
    /**
     * Whether the server supports component scoreboard lines.
     */
    private boolean componentScores;
    /**
     * Whether the server supports number formats - hidden sidebar numbers.
     */
    private boolean numberFormats;
    private boolean protocolLib;

    /**
     * Every how many ticks Bedrock players receive their sidebar and name tags.
     */
    private long bedrockInterval = DEFAULT_BEDROCK_INTERVAL;

    /**
     * Whether animations are drawn for Bedrock players, too.
     */
    private boolean bedrockAnimations;

    /**
     * Whether fake tab entries are rendered for Bedrock players, too.
     */
    private boolean bedrockFakeEntries;

    /**
     * Whether scoreboards exist on this server. Folia has none - players there
     * always share the one main scoreboard, per-player scoreboards are rejected.
     * All sidebar, name tag and tab sorting features are disabled on Folia.
     */
    private boolean scoreboards;
    private RankRegistry ranks;
    private TextRenderer text;
    private TabListDisplay tabList;
    private TeamDisplay teams;
    private SidebarDisplay sidebar;
    private BelowNameDisplay belowName;
    private FakeTabEntries fakeEntries;
    private UpdateChecker updateChecker;
    private Toggles toggles;
    private Benchmark benchmark;
    private SchedulerAdapter scheduler;
    private WorldTabFilter worldFilter;
    private PacketSidebar packetSidebar;

    private SchedulerAdapter.Task animationTask;
    /**
     * The initial value is replaced by chooseAnimationInterval every time the tasks start.
     */
    private long animationInterval = INTERVAL_ANIMATION;
    private SchedulerAdapter.Task staticTask;
    private EventSubscription<?> luckPermsSubscription;

    @Override
    public void onEnable() {
        // This check runs before LuckPermsProvider.get, which throws when LuckPerms is not loaded.
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") == null) {
            getLogger().severe("LuckPerms not found! Disabling LuckTAB.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        try {
            setup();
        } catch (Throwable t) {
            getLogger().log(Level.SEVERE, "LuckTAB failed to start, disabling.", t);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info("LuckTAB enabled successfully.");
    }

    private void setup() {
        scheduler = new SchedulerAdapter(this);
        // Every scoreboard feature below is guarded by this flag.
        scoreboards = !scheduler.isFolia();
        if (!scoreboards) {
            getLogger().warning("Folia detected - Folia has no per-player scoreboards, "
                    + "so the sidebar, name tags, tab sorting and below-name are disabled. "
                    + "Tab list names, header/footer and chat format stay active.");
        }
        paper = detectPaper();
        // The component and number-format probes run only on Paper. On Spigot both flags stay
        // false without any class lookup.
        componentScores = paper && detectComponentScores();
        numberFormats = paper && detectNumberFormats();
        protocolLib = detectProtocolLib();
        luckPerms = LuckPermsProvider.get();

        final boolean placeholderApi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
        if (placeholderApi) {
            getLogger().info("PlaceholderAPI detected.");
        }

        saveDefaultConfig();
        // The file is upgraded on disk before reloadConfig, so every later getConfig call sees the
        // upgraded keys. saveDefaultConfig only writes a file that does not exist yet.
        upgradeConfigFile();
        reloadConfig();

        benchmark = new Benchmark();
        toggles = new Toggles(this);
        toggles.load();
        ranks = new RankRegistry(luckPerms, getLogger());
        text = new TextRenderer(this, ranks, placeholderApi);
        text.icons().setLogger(getLogger());
        // The iconizer can only be set once the renderer, which owns the icons, exists.
        ranks.setIconizer(text.icons()::applyWarn);
        tabList = new TabListDisplay(this, text, ranks);
        worldFilter = new WorldTabFilter(this);
        teams = new TeamDisplay(this, text, ranks);
        sidebar = new SidebarDisplay(this, text, toggles, componentScores, numberFormats);
        belowName = new BelowNameDisplay(this, text);
        updateChecker = new UpdateChecker(getDescription().getVersion(), getLogger());
        // fakeEntries stays null without ProtocolLib or on Folia. Every use checks for null first.
        if (protocolLib && scoreboards) {
            // Fake tab entries need ProtocolLib and per-player scoreboards.
            fakeEntries = new FakeTabEntries(this, text);
        }
        // packetSidebar is non-null only on Folia with ProtocolLib and the Paper API. A null value
        // means no sidebar exists at all, which the toggle methods check for.
        if (protocolLib && !scoreboards && paper) {
            // On Folia the sidebar is sent as packets through ProtocolLib.
            packetSidebar = new PacketSidebar(this, text, sidebar, toggles);
            getLogger().info("ProtocolLib found - the sidebar is sent as packets on Folia.");
        }

        // Ranks load after the iconizer is set, so loaded rank text passes through it.
        ranks.load(getConfig());
        text.reload();
        Afk.resolve();
        // bedrockInterval must be set before startTasks, since the animation loop divides by it.
        loadBedrock(true);
        registerCommand();
        registerToggleAlias();
        registerExpansion(placeholderApi);
        subscribeToLuckPerms();
        registerListeners();
        startTasks();
        // Metrics are not started on Folia.
        if (!scheduler.isFolia()) {
            new Metrics(this, BSTATS_PLUGIN_ID);
        }
        // The update check runs off the main thread.
        scheduler.runAsync(updateChecker::check);
        AutoUpdate.run(this);
    }

    /**
     * Upgrades the config file on disk with the bundled defaults.
     */
    private void upgradeConfigFile() {
        ConfigHistory.upgrade(new File(getDataFolder(), "config.yml").toPath(),
                this::getResource, getLogger());
    }

    /**
     * Reads the Bedrock settings and resolves the Bedrock detection. Runs on
     * enable and on reload.
     */
    private void loadBedrock(boolean announce) {
        final boolean enabled = getConfig().getBoolean("bedrock.enabled", true);
        // The floor of 2 keeps the modulo in the animation loop from dividing by zero. Zero,
        // negative or tiny configured values all become 2.
        bedrockInterval = Math.max(2L, getConfig().getLong("bedrock.update-interval",
                DEFAULT_BEDROCK_INTERVAL));
        bedrockAnimations = getConfig().getBoolean("bedrock.animations", false);
        bedrockFakeEntries = getConfig().getBoolean("bedrock.fake-entries", false);

        final String api = Bedrock.resolve(enabled);
        // Bedrock players get no animations unless enabled.
        text.holdStill(player -> !bedrockAnimations && Bedrock.is(player));
        // announce is false on reload, so detection is logged only once. A null api means no
        // Bedrock detection is active.
        if (announce && api != null) {
            getLogger().info(api + " detected - Bedrock players get their sidebar and name"
                    + " tags every " + bedrockInterval + " ticks"
                    + (bedrockAnimations ? "." : ", without animations."));
        }
    }

    private void registerCommand() {
        final PluginCommand command = getCommand("lucktab");
        if (command == null) {
            throw new IllegalStateException("Command 'lucktab' is not registered in plugin.yml");
        }
        final LuckTabCommand executor = new LuckTabCommand(this, new LuckPermsMigrator(this, luckPerms));
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    /**
     * Registers the configurable short command for the sidebar toggle.
     */
    private void registerToggleAlias() {
        // The alias is only registered when some sidebar exists to toggle.
        if (!scoreboards && packetSidebar == null) {
            return;
        }
        if (!getConfig().getBoolean("scoreboard.toggle-enabled", true)) {
            return;
        }
        final String name = getConfig().getString("scoreboard.toggle-command", "");
        // A null or empty command name turns the alias off.
        if (name == null || name.isEmpty()) {
            return;
        }
        final List<String> aliases = getConfig().getStringList("scoreboard.toggle-aliases");
        try {
            // The lower-case plugin name is the fallback prefix, so the command also answers as
            // /<plugin>:<name>.
            commandMap().register(getDescription().getName().toLowerCase(), new ToggleCommand(this, name, aliases));
            getLogger().info("Registered scoreboard toggle command /" + name + ".");
        } catch (final ReflectiveOperationException e) {
            // Not critical - /lucktab toggle still does the job.
            getLogger().log(Level.WARNING, "Could not register the /" + name
                    + " alias. /lucktab toggle still works.", e);
        }
    }

    private CommandMap commandMap() throws ReflectiveOperationException {
        // Reads the server's CommandMap from the plugin manager via reflection.
        final Field field = Bukkit.getServer().getPluginManager().getClass().getDeclaredField("commandMap");
        field.setAccessible(true);
        return (CommandMap) field.get(Bukkit.getServer().getPluginManager());
    }

    /**
      * Registers the {@code %lucktab_...%} PlaceholderAPI expansion.
      */
    private void registerExpansion(boolean placeholderApi) {
        if (!placeholderApi) {
            return;
        }
        try {
            // Throwable is caught because PlaceholderAPI classes can fail to link at runtime.
            new LuckTabExpansion(this).register();
            getLogger().info("Registered the %lucktab_...% PlaceholderAPI expansion.");
        } catch (final Throwable t) {
            // The expansion is an extra - it must never stop LuckTAB itself.
            getLogger().log(Level.WARNING, "Could not register the PlaceholderAPI expansion.", t);
        }
    }

    @Override
    public void onDisable() {
        // The timers stop first so no loop redraws anything during teardown.
        cancelTasks();
        if (luckPermsSubscription != null) {
            luckPermsSubscription.close();
        }
        if (toggles != null) {
            toggles.save();
        }
        // teams and sidebar are null when setup failed early, so teardown stops here. The final
        // log line is then not written.
        if (teams == null || sidebar == null || !scoreboards) {
            // Folia: always the main scoreboard, nothing to restore.
            return;
        }
        // Teams must be removed while players still hold their own scoreboards, because the boards
        // are collected from each player's current scoreboard. Switching them to the main board
        // first would miss those boards.
        unregisterAllTeams();
        for (final Player player : Bukkit.getOnlinePlayers()) {
            if (fakeEntries != null) {
                fakeEntries.remove(player);
            }
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            // Passing null resets the list name to the player's default name.
            player.setPlayerListName(null);
        }
        getLogger().info("LuckTAB disabled.");
    }

    /**
     * Unregisters all LuckTAB teams from every scoreboard in use, including the
     * main scoreboard.
     */
    private void unregisterAllTeams() {
        // A set is used because several players and the main board can share one scoreboard, and
        // each board is cleaned only once.
        final Set<Scoreboard> boards = new HashSet<>();
        sidebar.boards().forEach(boards::add);
        for (final Player player : Bukkit.getOnlinePlayers()) {
            final Scoreboard board = player.getScoreboard();
            if (board != null) {
                boards.add(board);
            }
        }
        boards.add(Bukkit.getScoreboardManager().getMainScoreboard());
        for (final Scoreboard board : boards) {
            teams.unregisterTeams(board);
        }
    }

    private boolean detectPaper() {
        try {
            Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
            // The message reads scoreboards, so setup must set that flag before calling this
            // method.
            getLogger().info(scoreboards
                    ? "Paper detected - full feature set enabled."
                    : "Paper API detected.");
            return true;
        } catch (final ClassNotFoundException e) {
            getLogger().info("Spigot detected - using legacy color codes.");
            return false;
        }
    }

    /**
     * Checks whether scores accept component names - otherwise the classic
     * team-prefix fallback is used.
     */
    private boolean detectComponentScores() {
        try {
            Score.class.getMethod("customName",
                    Class.forName("net.kyori.adventure.text.Component"));
            return true;
        } catch (final ClassNotFoundException | NoSuchMethodException e) {
            getLogger().info("Scoreboard lines fall back to team prefixes on this server version.");
            return false;
        }
    }

    /**
     * Checks for the number-format API - without it sidebar numbers cannot be
     * hidden.
     */
    private boolean detectNumberFormats() {
        try {
            Objective.class.getMethod("numberFormat",
                    Class.forName("io.papermc.paper.scoreboard.numbers.NumberFormat"));
            return true;
        } catch (final ClassNotFoundException | NoSuchMethodException e) {
            getLogger().info("Sidebar numbers cannot be hidden on this server version.");
            return false;
        }
    }

    private boolean detectProtocolLib() {
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") == null) {
            return false;
        }
        try {
            // The plugin can be registered while its classes are still not loadable from here.
            Class.forName("com.comphenix.protocol.ProtocolLibrary");
            getLogger().info("ProtocolLib detected - tab list info rows available.");
            return true;
        } catch (final ClassNotFoundException e) {
            return false;
        }
    }

    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(new PlayerConnectionListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerStateListener(this), this);
        // Exactly one chat listener is registered: the Paper one or the legacy one.
        if (paper) {
            Bukkit.getPluginManager().registerEvents(new PaperChatListener(this), this);
        } else {
            Bukkit.getPluginManager().registerEvents(new LegacyChatListener(this), this);
        }
    }

    private void subscribeToLuckPerms() {
        luckPermsSubscription = luckPerms.getEventBus().subscribe(this,
                UserDataRecalculateEvent.class, event -> {
                    // Recalculations for users who are not online are ignored.
                    final Player player = Bukkit.getPlayer(event.getUser().getUniqueId());
                    if (player == null || !player.isOnline()) {
                        return;
                    }
                    ranks.refresh(player);
                    // The displays are updated on the player's own thread.
                    scheduler.runAtEntity(player, () -> refreshPlayer(player));
                });
    }

    /**
     * Faster animation frames cost quite a bit - they are only applied when
     * the configuration contains an animation token.
     */
    private long chooseAnimationInterval() {
        final String config = getConfig().saveToString();
        // Any occurrence in the serialized config counts, even inside a section that is switched
        // off, and it selects the fast 2-tick loop.
        final boolean animated = config.contains("<gradient:") || config.contains("%anim_");
        return animated ? INTERVAL_ANIMATION : INTERVAL_PLAIN;
    }

    private void startTasks() {
        // Cancelling first keeps a reload from leaving two copies of each timer running.
        cancelTasks();
        animationInterval = chooseAnimationInterval();
        if (!scoreboards) {
            startFoliaTasks();
            return;
        }
        // Animation loop - tab list, sidebar and name tags.
        animationTask = scheduler.globalTimer(() -> {
            text.advanceGradient();
            text.advanceTick(animationInterval);
            // Bedrock players only get sidebar and name tag updates once per
            // bedrock interval.
            final boolean bedrockRound = text.tick() % bedrockInterval < animationInterval;
            final Predicate<Player> due =
                    player -> bedrockRound || !Bedrock.is(player);
            // The three spans time, in order, the tab list, the sidebar and the name tags within
            // one run.
            final long t0 = System.nanoTime();
            for (final Player player : Bukkit.getOnlinePlayers()) {
                tabList.updateListName(player);
                tabList.updateHeaderFooter(player);
            }
            final long t1 = System.nanoTime();
            for (final Player player : Bukkit.getOnlinePlayers()) {
                if (due.test(player)) {
                    sidebar.update(player);
                }
            }
            final long t2 = System.nanoTime();
            // Passing the predicate lets name tags follow the same Bedrock throttle as the
            // sidebar, while tab list names above update every run.
            teams.updatePrefixes(due);
            benchmark.record("tab-list", t1 - t0);
            benchmark.record("sidebar", t2 - t1);
            benchmark.record("name-tags", System.nanoTime() - t2);
        }, animationInterval, animationInterval);

        // Static loop - rank changes, team sorting, below-name.
        staticTask = scheduler.globalTimer(() -> {
            final long start = System.nanoTime();
            for (final Player player : Bukkit.getOnlinePlayers()) {
                ranks.refresh(player);
                teams.updateSortingFor(player);
                if (belowName.enabled()) {
                    belowName.update(player, sidebar.board(player));
                }
                if (showFakeEntries(player)) {
                    fakeEntries.update(player, sidebar.board(player));
                }
            }
            // Toggles are written to disk every 40 ticks, which is two seconds at 20 ticks per
            // second, as well as on each toggle and on disable.
            toggles.save();
            benchmark.record("periodic", System.nanoTime() - start);
        }, INTERVAL_STATIC, INTERVAL_STATIC);
    }

    /**
     * The Folia loop: tab list and header/footer only, plus the packet sidebar
     * when ProtocolLib is present.
     */
    private void startFoliaTasks() {
        // Each player is updated on their own region thread.
        animationTask = scheduler.globalTimer(() -> {
            text.advanceGradient();
            text.advanceTick(animationInterval);
            for (final Player player : Bukkit.getOnlinePlayers()) {
                // On Folia each player's updates run on that player's region thread. Only the tab
                // list part is timed.
                scheduler.runAtEntity(player, () -> {
                    final long start = System.nanoTime();
                    tabList.updateListName(player);
                    tabList.updateHeaderFooter(player);
                    benchmark.record("tab-list", System.nanoTime() - start);
                    if (packetSidebar != null) {
                        packetSidebar.update(player);
                    }
                });
            }
        }, animationInterval, animationInterval);
        // Periodic rank refresh.
        staticTask = scheduler.globalTimer(() -> {
            final long start = System.nanoTime();
            for (final Player player : Bukkit.getOnlinePlayers()) {
                ranks.refresh(player);
            }
            benchmark.record("periodic", System.nanoTime() - start);
        }, INTERVAL_STATIC, INTERVAL_STATIC);
    }

    private void cancelTasks() {
        if (animationTask != null) {
            animationTask.cancel();
            animationTask = null;
        }
        if (staticTask != null) {
            staticTask.cancel();
            staticTask = null;
        }
    }

    /**
     * Runs an action for every online player - on region threads of Folia.
     */
    public void forEachPlayer(final Consumer<Player> action) {
        for (final Player player : Bukkit.getOnlinePlayers()) {
            if (scheduler.isFolia()) {
                scheduler.runAtEntity(player, () -> action.accept(player));
            } else {
                action.accept(player);
            }
        }
    }

    /**
     * Refreshes everything for a single player - after relevant LuckPerms changes.
     */
    public void refreshPlayer(final Player player) {
        ranks.refresh(player);
        // The packet sidebar is not refreshed on this path.
        if (!scoreboards) {
            // Folia: tab list names and header/footer only, no sidebar.
            tabList.updateHeaderFooter(player);
            tabList.updateListName(player);
            return;
        }
        sidebar.update(player);
        tabList.updateHeaderFooter(player);
        tabList.updateListName(player);
        teams.updateSortingFor(player);
        teams.assignEverywhere(player);
        if (belowName.enabled()) {
            belowName.update(player, sidebar.board(player));
        }
        if (showFakeEntries(player)) {
            fakeEntries.update(player, sidebar.board(player));
        }
    }

    /**
     * Whether fake entries are rendered for this player - present, enabled and
     * allowed for Bedrock.
     */
    private boolean showFakeEntries(final Player player) {
        return fakeEntries != null && fakeEntries.enabled()
                && (bedrockFakeEntries || !Bedrock.is(player));
    }

    /**
     * Drops all cached state of a player - when the player leaves the server.
     */
    public void forget(final UUID uuid) {
        // Toggles are kept, so a player's sidebar choice survives leaving and rejoining.
        sidebar.forget(uuid);
        ranks.forget(uuid);
        tabList.forget(uuid);
        if (fakeEntries != null) {
            fakeEntries.forget(uuid);
        }
        if (packetSidebar != null) {
            packetSidebar.forget(uuid);
        }
        Bedrock.forget(uuid);
    }

    /**
     * Toggles the sidebar for a player and updates the display immediately.
     */
    public void toggleSidebar(final Player player) {
        if (!scoreboards && packetSidebar == null) {
            player.sendMessage(text.parse(
                    "&cThe scoreboard is not available on Folia without ProtocolLib."));
            return;
        }
        // toggle returns the new visibility, which is saved at once.
        final boolean visible = toggles.toggle(player.getUniqueId());
        toggles.save();
        if (scoreboards) {
            sidebar.update(player);
        } else {
            packetSidebar.update(player);
        }
        player.sendMessage(text.parse(visible
                ? getConfig().getString("scoreboard.toggle-message-shown", "&aScoreboard shown.")
                : getConfig().getString("scoreboard.toggle-message-hidden", "&7Scoreboard hidden.")));
    }

    /**
     * Reloads the configuration and applies it to all players.
     */
    public void reload() {
        upgradeConfigFile();
        reloadConfig();
        ranks.load(getConfig());
        text.reload();
        // Config-dependent parts are reloaded before startTasks, so the new timers render with the
        // new settings.
        Afk.resolve();
        loadBedrock(false);
        tabList.clearCaches();
        registerToggleAlias();
        // Switches the animation loop to a matching interval for the new config.
        startTasks();
        worldFilter.syncAll();
        if (!scoreboards) {
            // Folia: the sidebar has no per-player scoreboards to rebuild.
            ranks.clearCache();
            // On Folia the refresh is scheduled per player on region threads.
            forEachPlayer(this::refreshPlayer);
            return;
        }
        // Remove the old teams before the caches are reset.
        unregisterAllTeams();
        sidebar.clearCaches();
        ranks.clearCache();
        if (fakeEntries != null) {
            // The old rows leave every tab list before they are forgotten. The static loop adds the
            // configured ones on its next run.
            Bukkit.getOnlinePlayers().forEach(fakeEntries::remove);
            fakeEntries.clear();
        }
        // List names and name-tag prefixes are not set here. The animation loop redraws them on
        // its next run.
        for (final Player player : Bukkit.getOnlinePlayers()) {
            ranks.refresh(player);
            sidebar.update(player);
            tabList.updateHeaderFooter(player);
            teams.updateSortingFor(player);
            // A below-name display left from the previous config is removed. When it is still
            // enabled, the static loop redraws it.
            if (!belowName.enabled()) {
                belowName.remove(sidebar.board(player));
            }
        }
    }

    public RankRegistry ranks() {
        return ranks;
    }

    public TextRenderer text() {
        return text;
    }

    public TabListDisplay tabList() {
        return tabList;
    }

    public TeamDisplay teams() {
        return teams;
    }

    public SidebarDisplay sidebar() {
        return sidebar;
    }

    public UpdateChecker updateChecker() {
        return updateChecker;
    }

    public Toggles toggles() {
        return toggles;
    }

    public Benchmark benchmark() {
        return benchmark;
    }

    public boolean isPaper() {
        return paper;
    }

    /**
     * Whether scoreboards exist - the sidebar, name tags and tab sorting are
     * built around per-player scoreboards, which Folia does not provide.
     */
    public boolean scoreboards() {
        return scoreboards;
    }

    public File jarFile() {
        return getFile();
    }

    public PacketSidebar packetSidebar() {
        return packetSidebar;
    }

    public WorldTabFilter worldFilter() {
        return worldFilter;
    }

    public SchedulerAdapter scheduler() {
        return scheduler;
    }
}
