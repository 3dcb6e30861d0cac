// Stand-in for the server's implementation of org.bukkit.entity.Player, with the controls tests and the console use.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.*;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public final class StandInPlayer extends StandInSender implements Player {
    private static final String LEGACY_FORMAT = "<%1$s> %2$s";

    private final UUID uuid;
    private final boolean bedrock;
    private final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private final StandInProtocol.View packets = new StandInProtocol.View();
    private volatile World world;
    private volatile Scoreboard scoreboard;
    private volatile boolean online = true;
    private volatile boolean afk;
    private volatile boolean sneaking;
    private volatile int ping;
    private volatile String listName;
    private volatile String header;
    private volatile String footer;

    StandInPlayer(StandInServer server, String name, UUID uuid, boolean bedrock, World world, Scoreboard scoreboard) {
        super(server, name);
        this.uuid = uuid;
        this.bedrock = bedrock;
        this.world = world;
        this.scoreboard = scoreboard;
    }

    void leave() {
        online = false;
    }

    /**
     * Chats as Paper does: the legacy event, then AsyncChatEvent; every online player receives its rendering.
     * On Spigot there is only the legacy event, and every recipient receives its format filled in.
     */
    public void chat(String message) {
        Set<Player> recipients = new LinkedHashSet<>(server.getOnlinePlayers());
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, this, message, recipients);
        server.getPluginManager().callEvent(legacy);
        if (server.platform() == StandInServer.Platform.SPIGOT) {
            if (!legacy.isCancelled()) {
                String line = String.format(legacy.getFormat(), getDisplayName(), legacy.getMessage());
                legacy.getRecipients().forEach(recipient -> recipient.sendMessage(line));
            }
            return;
        }
        Set<Audience> viewers = new LinkedHashSet<>(legacy.getRecipients());
        AsyncChatEvent event = new AsyncChatEvent(true, this, viewers, Component.text(legacy.getMessage()));
        event.setCancelled(legacy.isCancelled());
        if (!LEGACY_FORMAT.equals(legacy.getFormat()) || !message.equals(legacy.getMessage())) {
            String line = String.format(legacy.getFormat(), getDisplayName(), legacy.getMessage());
            event.renderer((source, name, text, viewer) -> LEGACY.deserialize(line));
        }
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            for (Audience viewer : event.viewers()) {
                viewer.sendMessage(event.renderer().render(this, Component.text(getDisplayName()), event.message(), viewer));
            }
        }
    }

    /**
     * Fires PlayerToggleSneakEvent and keeps the old state when it is cancelled; Bukkit's
     * Player.setSneaking sets the state without firing any event.
     */
    public void setSneaking(boolean sneaking) {
        PlayerToggleSneakEvent event = new PlayerToggleSneakEvent(this, sneaking);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            this.sneaking = sneaking;
        }
    }

    public void changeWorld(World world) {
        this.world = world;
        server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
    }

    /** Ops are kept by the server, so they stay op when they join again. */
    public void setOp(boolean op) {
        if (op) {
            server.ops.add(uuid);
        } else {
            server.ops.remove(uuid);
        }
    }

    public void grant(String permission) {
        grants.put(permission.toLowerCase(), true);
    }

    public void setAfk(boolean afk) {
        this.afk = afk;
    }

    public void setVanished(boolean vanished) {
        if (vanished) {
            setMetadata("vanished", new FixedMetadataValue(null, true));
        } else {
            removeMetadata("vanished", null);
        }
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    /** What this player's client holds from packets sent through the ProtocolLib stand-in. */
    StandInProtocol.View packets() {
        return packets;
    }

    public boolean isBedrock() {
        return bedrock;
    }

    /** Sound names played to this player. */
    public List<String> sounds() {
        return sounds;
    }

    public String getPlayerListHeader() {
        return header;
    }

    public String getPlayerListFooter() {
        return footer;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    /**
     * Always the plain name in this stub, whereas Bukkit's Player returns any name set with
     * setDisplayName.
     */
    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public World getWorld() {
        return world;
    }

    /**
     * Always a new fixed point in the current world; a real player's location follows its
     * movement.
     */
    @Override
    public Location getLocation() {
        return new Location(world, 0, 64, 0);
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.scheduler().entity(this);
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public int getPing() {
        return ping;
    }

    @Override
    public boolean isAfk() {
        return afk;
    }

    @Override
    public boolean isOp() {
        return server.ops.contains(uuid);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean granted = grants.get(permission.toLowerCase());
        return granted != null ? granted : server.permissionDefault(permission, isOp());
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        if (scoreboard == null) {
            throw new IllegalArgumentException("Scoreboard cannot be null");
        }
        this.scoreboard = scoreboard;
    }

    @Override
    public String getPlayerListName() {
        return listName == null ? getName() : listName;
    }

    /** Whether a list name is set (null resets it to the plain name). */
    boolean hasPlayerListName() {
        return listName != null;
    }

    @Override
    public void setPlayerListName(String name) {
        listName = name;
    }

    @Override
    public void setPlayerListHeaderFooter(String header, String footer) {
        this.header = header;
        this.footer = footer;
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        hidden.add(player.getUniqueId());
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        hidden.remove(player.getUniqueId());
    }

    @Override
    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    /**
     * Records the enum constant's name, not the namespaced sound key Bukkit sends to the client.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playSound(location, sound.name(), volume, pitch);
    }

    /**
     * Only records the name and echoes it; no sound reaches any client.
     */
    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        sounds.add(sound);
        server.echo(getName(), "sound " + sound);
    }

    /**
     * Appends, so a second value from the same plugin sits beside the first; Bukkit's metadata
     * store replaces the value that plugin set before.
     */
    @Override
    public void setMetadata(String key, MetadataValue value) {
        metadata.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    @Override
    public boolean hasMetadata(String key) {
        return !metadata.getOrDefault(key, List.of()).isEmpty();
    }

    /**
     * Owners are compared by identity, so a null owner removes values stored without a plugin;
     * Bukkit rejects a null owning plugin.
     */
    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) {
            values.removeIf(value -> value.getOwningPlugin() == owningPlugin);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInPlayer player && player.uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
