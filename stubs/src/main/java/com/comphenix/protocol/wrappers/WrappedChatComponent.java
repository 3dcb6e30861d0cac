// Stand-in for ProtocolLib's com.comphenix.protocol.wrappers.WrappedChatComponent: the handle is an Adventure component.
package com.comphenix.protocol.wrappers;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class WrappedChatComponent {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('\u00a7').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private final Component handle;

    private WrappedChatComponent(Component handle) {
        this.handle = handle;
    }

    public static WrappedChatComponent fromJson(String json) {
        return new WrappedChatComponent(GsonComponentSerializer.gson().deserialize(json));
    }

    public static WrappedChatComponent fromLegacyText(String text) {
        return new WrappedChatComponent(LEGACY.deserialize(text));
    }

    public Object getHandle() {
        return handle;
    }
}
