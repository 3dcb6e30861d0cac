// Stand-in for ProtocolLib's com.comphenix.protocol.wrappers.WrappedChatComponent: the handle is an Adventure component.
package com.comphenix.protocol.wrappers;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import standin.StandInSender;

public class WrappedChatComponent {
    private final Component handle;

    private WrappedChatComponent(Component handle) {
        this.handle = handle;
    }

    public static WrappedChatComponent fromJson(String json) {
        return new WrappedChatComponent(GsonComponentSerializer.gson().deserialize(json));
    }

    public static WrappedChatComponent fromLegacyText(String text) {
        return new WrappedChatComponent(StandInSender.LEGACY.deserialize(text));
    }

    /**
     * ProtocolLib returns the server's own component object here, not an Adventure Component.
     */
    public Object getHandle() {
        return handle;
    }
}
