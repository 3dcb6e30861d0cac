// Stand-in for ProtocolLib's com.comphenix.protocol.ProtocolManager (only the members LuckTAB calls).
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import org.bukkit.entity.Player;

public interface ProtocolManager {
    PacketContainer createPacket(PacketType type);

    void sendServerPacket(Player receiver, PacketContainer packet);
}
