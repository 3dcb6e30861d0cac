// Stand-in for ProtocolLib's com.comphenix.protocol.wrappers.PlayerInfoData: one tab list row (the stand-in keeps its profile and display name).
package com.comphenix.protocol.wrappers;

public class PlayerInfoData {
    private final WrappedGameProfile profile;
    private final WrappedChatComponent displayName;

    public PlayerInfoData(WrappedGameProfile profile, int latency, EnumWrappers.NativeGameMode gameMode,
                          WrappedChatComponent displayName) {
        this.profile = profile;
        this.displayName = displayName;
    }

    public WrappedGameProfile getProfile() {
        return profile;
    }

    public WrappedChatComponent getDisplayName() {
        return displayName;
    }
}
