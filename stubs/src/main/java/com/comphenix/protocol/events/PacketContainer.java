// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketContainer: a packet's fields as its type lays them out.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PacketContainer {
    private final PacketType type;
    private final Object[] values;

    /**
     * All fields start out null here. ProtocolLib's constructor creates an actual server packet of
     * that type, whose fields hold that packet's defaults.
     */
    public PacketContainer(PacketType type) {
        this.type = type;
        this.values = new Object[type.fields().length];
    }

    public PacketType getType() {
        return type;
    }

    public StructureModifier<Object> getModifier() {
        return new StructureModifier<>(values, type.fields());
    }

    public StructureModifier<String> getStrings() {
        return getModifier().withType(String.class);
    }

    public StructureModifier<Integer> getIntegers() {
        return getModifier().withType(int.class);
    }

    public StructureModifier<WrappedChatComponent> getChatComponents() {
        return getModifier().withType(WrappedChatComponent.class);
    }

    public StructureModifier<Set<EnumWrappers.PlayerInfoAction>> getPlayerInfoActions() {
        return getModifier().withType(Set.class);
    }

    /** Every collection field, as in ProtocolLib: the action set is field 0 of a PLAYER_INFO packet, the rows field 1. */
    public StructureModifier<List<PlayerInfoData>> getPlayerInfoDataLists() {
        return getModifier().withType(Collection.class);
    }

    public StructureModifier<List<UUID>> getUUIDLists() {
        return getModifier().withType(List.class);
    }
}
