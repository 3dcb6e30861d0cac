// Stand-in for ProtocolLib's com.comphenix.protocol.wrappers.EnumWrappers (only the constants LuckTAB uses).
package com.comphenix.protocol.wrappers;

public final class EnumWrappers {
    private EnumWrappers() {
    }

    public enum NativeGameMode {
        SURVIVAL
    }

    public enum PlayerInfoAction {
        ADD_PLAYER,
        UPDATE_LISTED,
        UPDATE_LATENCY,
        UPDATE_DISPLAY_NAME
    }
}
