/*
 * Shows a per-player sidebar by sending ProtocolLib packets, with the design and visible lines
 * taken from SidebarDisplay. update builds a state list with the rendered title first and the
 * lines after it, then compares it with the last state stored in shown, so an unchanged sidebar
 * sends nothing. A first show or a changed line count rebuilds the objective and re-sends every
 * score. Otherwise only a changed title and changed lines are sent. remove and forget both drop
 * the stored state, and remove also tells the client to delete the objective.
 */
package de.garberel.luckTAB.display;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import de.garberel.luckTAB.LuckTAB;
import de.garberel.luckTAB.text.PaperText;
import de.garberel.luckTAB.text.TextRenderer;
import de.garberel.luckTAB.util.Toggles;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Writes scoreboard objectives, displays and scores as raw packets instead of
 * going through the scoreboard API. Lines are sent as scores named
 * "lt_line_<index>" and only re-sent when their rendered text changed.
 */
public final class PacketSidebar {

    private static final String OBJECTIVE = "lucktab_pkt";
    private static final int MODE_CREATE = 0;
    private static final int MODE_REMOVE = 1;
    private static final int SLOT_SIDEBAR = 1;

    private final LuckTAB plugin;
    private final TextRenderer text;
    private final SidebarDisplay sidebar;
    private final Toggles toggles;
    private final ProtocolManager manager = ProtocolLibrary.getProtocolManager();
    /**
     * Last state sent per player, with the title at index 0 and lines from index 1; an absent
     * entry means nothing is currently shown.
     */
    private final Map<UUID, List<String>> shown = new ConcurrentHashMap<>();
    /**
     * Null when the class or field cannot be resolved, and then numbers are never hidden.
     */
    private final Object blankFormat;

    public PacketSidebar(LuckTAB plugin, TextRenderer text, SidebarDisplay sidebar, Toggles toggles) {
        this.plugin = plugin;
        this.text = text;
        this.sidebar = sidebar;
        this.toggles = toggles;
        this.blankFormat = blankFormat();
    }

    private static Object blankFormat() {
        try {
            Class<?> type = Class.forName("net.minecraft.network.chat.numbers.BlankFormat");
            Field field = type.getField("INSTANCE");
            return field.get(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    public void update(Player player) {
        ConfigurationSection design = sidebar.design(player);
        if (design == null || toggles.hidden(player.getUniqueId())) {
            remove(player);
            return;
        }
        boolean hideNumbers = plugin.getConfig().getBoolean("scoreboard.hide-numbers", true);
        List<String> lines = sidebar.visibleLines(design, player);
        List<String> state = new ArrayList<>();
        state.add(text.renderLine(design.getString("title", "&6&lServer"), player));
        state.addAll(lines);

        List<String> before = shown.get(player.getUniqueId());
        // A null before never equals the state, so the first update always goes on to send.
        if (state.equals(before)) {
            return;
        }
        if (before == null || before.size() != state.size()) {
            // The objective is removed, created again and placed in the sidebar slot; the loop
            // below then re-sends every line because its condition repeats this case.
            send(player, objective(MODE_REMOVE, state.get(0), hideNumbers));
            send(player, objective(MODE_CREATE, state.get(0), hideNumbers));
            send(player, display());
        } else if (!state.get(0).equals(before.get(0))) {
            // Mode 2 only renames the existing objective, used when the line count is unchanged
            // and the title alone differs.
            send(player, objective(2, state.get(0), hideNumbers));
        }
        for (int i = 0; i < lines.size(); i++) {
            // Lines are compared with before.get(i + 1) because index 0 holds the title; both
            // lists have equal size here, so the index stays in range.
            if (before == null || before.size() != state.size() || !lines.get(i).equals(before.get(i + 1))) {
                send(player, score(i, lines.size() - i, lines.get(i), hideNumbers));
            }
        }
        // Stored even if a send failed, since send logs failures instead of throwing.
        shown.put(player.getUniqueId(), state);
    }

    public void remove(Player player) {
        if (shown.remove(player.getUniqueId()) != null) {
            // Only sends the remove when something was shown, so repeated calls send nothing.
            send(player, objective(MODE_REMOVE, "", false));
        }
    }

    /** Drops the cached state of a player. */
    public void forget(UUID uuid) {
        shown.remove(uuid);
    }

    private PacketContainer objective(int mode, String title, boolean hideNumbers) {
        PacketContainer packet = manager.createPacket(PacketType.Play.Server.SCOREBOARD_OBJECTIVE);
        packet.getStrings().write(0, OBJECTIVE);
        packet.getIntegers().write(0, mode);
        packet.getChatComponents().write(0, component(title));
        if (hideNumbers && blankFormat != null) {
            // Optional slot 0 of the objective packet takes the number format.
            writeOptional(packet, 0, blankFormat);
        }
        return packet;
    }

    private PacketContainer display() {
        PacketContainer packet = manager.createPacket(PacketType.Play.Server.SCOREBOARD_DISPLAY_OBJECTIVE);
        packet.getStrings().write(0, OBJECTIVE);
        StructureModifier<Integer> numbers = packet.getIntegers();
        // With an integer field the slot is written as a number; otherwise the packet holds a slot
        // enum and writeSlot sets it.
        if (numbers.size() > 0) {
            numbers.write(0, SLOT_SIDEBAR);
        } else {
            writeSlot(packet);
        }
        return packet;
    }

    private void writeSlot(PacketContainer packet) {
        try {
            Class<?> type = Class.forName("net.minecraft.world.scores.DisplaySlot");
            @SuppressWarnings({"rawtypes", "unchecked"})
            Object slot = Enum.valueOf((Class) type, "SIDEBAR");
            packet.getModifier().withType(type).write(0, slot);
        } catch (ReflectiveOperationException e) {
            plugin.getLogger().warning("Sidebar slot could not be set: " + e.getMessage());
        }
    }

    private PacketContainer score(int index, int value, String line, boolean hideNumbers) {
        PacketContainer packet = manager.createPacket(PacketType.Play.Server.SCOREBOARD_SCORE);
        // String 0 is the score entry and string 1 the objective name.
        packet.getStrings().write(0, "lt_line_" + index);
        packet.getStrings().write(1, OBJECTIVE);
        packet.getIntegers().write(0, value);
        // Optional 0 is the line's display name and optional 1 its number format.
        writeOptional(packet, 0, component(line).getHandle());
        if (hideNumbers && blankFormat != null) {
            writeOptional(packet, 1, blankFormat);
        }
        return packet;
    }

    private void writeOptional(PacketContainer packet, int index, Object value) {
        StructureModifier<Optional> optionals = packet.getModifier().withType(Optional.class);
        // The write is skipped when the packet has too few Optional fields.
        if (optionals.size() > index) {
            optionals.write(index, Optional.of(value));
        }
    }

    private WrappedChatComponent component(String legacy) {
        // Legacy text becomes an Adventure component, then JSON, then the ProtocolLib wrapper.
        return WrappedChatComponent.fromJson(GsonComponentSerializer.gson().serialize(PaperText.component(legacy)));
    }

    private void send(Player player, PacketContainer packet) {
        try {
            manager.sendServerPacket(player, packet);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Sidebar packet failed: " + e.getMessage());
        }
    }
}
