// Stand-in for ProtocolLib's com.comphenix.protocol.ProtocolLibrary: packets go to the stand-in server's players.
package com.comphenix.protocol;

import standin.StandInProtocol;

public final class ProtocolLibrary {
    private static final ProtocolManager MANAGER = new StandInProtocol();

    private ProtocolLibrary() {
    }

    public static ProtocolManager getProtocolManager() {
        return MANAGER;
    }
}
