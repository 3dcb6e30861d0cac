package de.garberel.luckTAB.display;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedGameProfile;

import de.garberel.luckTAB.text.TextRenderer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Adds custom text rows at the top or bottom of the tab list.
 *
 * <p>The rows are fake tab-list entries sent through ProtocolLib. Each row is
 * an entry with a GameProfile and a display name. The entries join a team
 * whose name decides whether they sort to the top or the bottom of the list.
 */
public final class FakeTabEntries {

    /** Team that sorts the fake rows to the top of the list. */
    public static final String TEAM_TOP = "lt_000A_fake";
    /** Team that sorts the fake rows to the bottom of the list. */
    public static final String TEAM_BOTTOM = "lt_999Z_fake";

    /** Maximum length of a player name, also used for the fake players. */
    private static final int NAME_LIMIT = 16;

    private final Plugin plugin;
    private final TextRenderer text;
    /** GameProfiles per position, cached so a row keeps its identity. */
    private final Map<Integer, WrappedGameProfile> profiles = new ConcurrentHashMap<>();
    /** What each viewer currently sees, so only changed rows are sent. */
    private final Map<UUID, List<String>> shown = new ConcurrentHashMap<>();

    /**
     * Creates the filler.
     *
     * @param plugin the owning plugin
     * @param text   renders the rows
     */
    public FakeTabEntries(final Plugin plugin, final TextRenderer text) {
        this.plugin = plugin;
        this.text = text;
    }

    private ConfigurationSection config() {
        final ConfigurationSection section =
                plugin.getConfig().getConfigurationSection("tab-list.fake-entries");
        return section != null && section.getBoolean("enabled", false) ? section : null;
    }

    /** Returns true when the feature is switched on. */
    public boolean enabled() {
        return config() != null;
    }

    /**
     * Sends the fake rows to a viewer.
     *
     * <p>New positions are added; existing positions only get their display
     * name resent when the rendered text changed.
     *
     * @param viewer the receiving player
     * @param board  the board holding the sorting team
     */
    public void update(final Player viewer, final Scoreboard board) {
        final ConfigurationSection config = config();
        if (config == null) {
            return;
        }

        final List<String> entries = config.getStringList("entries");
        final boolean top = "top".equalsIgnoreCase(config.getString("position", "bottom"));
        final String teamName = top ? TEAM_TOP : TEAM_BOTTOM;

        ensureTeam(board, teamName);

        final List<String> previous = shown.get(viewer.getUniqueId());
        final List<String> current = new ArrayList<>();
        final List<PlayerInfoData> added = new ArrayList<>();
        final List<PlayerInfoData> changed = new ArrayList<>();

        for (int i = 0; i < entries.size(); i++) {
            // Profiles are shared by all viewers and keep the same name and UUID across updates,
            // so a row is recognised as the same entry.
            final WrappedGameProfile profile = profiles.computeIfAbsent(i, this::profile);
            final String rendered = text.renderLine(entries.get(i), viewer);
            current.add(rendered);

            // Joining the team decides where the row sorts.
            final Team team = board.getTeam(teamName);
            if (team != null && !team.hasEntry(profile.getName())) {
                team.addEntry(profile.getName());
            }

            // Latency comes from the config's ping (default 0). The game mode is fixed at
            // survival.
            final PlayerInfoData row = new PlayerInfoData(profile, config.getInt("ping", 0),
                    EnumWrappers.NativeGameMode.SURVIVAL, WrappedChatComponent.fromLegacyText(rendered));

            // Whether the position was shown before decides the action.
            if (previous == null || i >= previous.size()) {
                added.add(row);
            } else if (!rendered.equals(previous.get(i))) {
                changed.add(row);
            }
        }
        // The new rendering is recorded for this viewer.
        shown.put(viewer.getUniqueId(), current);

        if (!added.isEmpty()) {
            // New rows need ADD_PLAYER plus listed, latency and display name in one packet to show
            // up with their text.
            send(viewer, infoPacket(added, EnumSet.of(
                    EnumWrappers.PlayerInfoAction.ADD_PLAYER,
                    EnumWrappers.PlayerInfoAction.UPDATE_LISTED,
                    EnumWrappers.PlayerInfoAction.UPDATE_LATENCY,
                    EnumWrappers.PlayerInfoAction.UPDATE_DISPLAY_NAME)));
        }
        if (!changed.isEmpty()) {
            send(viewer, infoPacket(changed, EnumSet.of(
                    EnumWrappers.PlayerInfoAction.UPDATE_DISPLAY_NAME)));
        }
    }

    private PacketContainer infoPacket(
            final List<PlayerInfoData> rows, final EnumSet<EnumWrappers.PlayerInfoAction> actions) {
        final PacketContainer packet = new PacketContainer(PacketType.Play.Server.PLAYER_INFO);
        // The action set goes into field 0 and the rows into data-list field 1.
        packet.getPlayerInfoActions().write(0, actions);
        packet.getPlayerInfoDataLists().write(1, rows);
        return packet;
    }

    /**
     * Removes the fake rows from a viewer's tab list.
     *
     * @param viewer the player losing the rows
     */
    public void remove(final Player viewer) {
        shown.remove(viewer.getUniqueId());
        // No profile was ever created, so there is nothing to remove.
        if (profiles.isEmpty()) {
            return;
        }
        // Removes every cached profile, not only the rows this viewer was shown.
        final List<UUID> uuids = new ArrayList<>();
        for (final WrappedGameProfile profile : profiles.values()) {
            uuids.add(profile.getUUID());
        }
        final PacketContainer packet = new PacketContainer(PacketType.Play.Server.PLAYER_INFO_REMOVE);
        packet.getUUIDLists().write(0, uuids);
        send(viewer, packet);
    }

    /** Sends one packet, logging a failure instead of propagating it. */
    private void send(final Player viewer, final PacketContainer packet) {
        try {
            ProtocolLibrary.getProtocolManager().sendServerPacket(viewer, packet);
        } catch (final RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not send the tab list info rows. Disable "
                            + "tab-list.fake-entries if this repeats.", exception);
        }
    }

    /**
     * Builds a stable GameProfile for a row position.
     *
     * @param index the list position
     * @return the profile for that position
     */
    private WrappedGameProfile profile(final int index) {
        // Position 4 gives the name "!LT004". The padding keeps position 10 after position 9,
        // since rows in a team sort by name.
        String name = String.format("!LT%03d", index);
        if (name.length() > NAME_LIMIT) {
            name = name.substring(0, NAME_LIMIT);
        }
        return new WrappedGameProfile(
                UUID.nameUUIDFromBytes(("LuckTAB:" + index).getBytes()), name);
    }

    /** Creates the sorting team when it does not exist yet. */
    private void ensureTeam(final Scoreboard board, final String name) {
        if (board.getTeam(name) == null) {
            board.registerNewTeam(name);
        }
    }

    /**
     * Drops the remembered rows of a player who left.
     *
     * @param uuid the departed player
     */
    public void forget(final UUID uuid) {
        shown.remove(uuid);
    }

    /** Forgets all profiles and remembered rows. */
    public void clear() {
        // Profiles rebuilt after clearing get the same names and UUIDs, because both derive only
        // from the position.
        profiles.clear();
        shown.clear();
    }
}
