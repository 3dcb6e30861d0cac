// Stand-in for ProtocolLib's com.comphenix.protocol.PacketType: the server packets LuckTAB sends, each with the
// field layout (in order) that the stand-in's packets hold.
package com.comphenix.protocol;

import com.comphenix.protocol.wrappers.WrappedChatComponent;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

public final class PacketType {
    private final String name;
    private final Class<?>[] fields;

    private PacketType(String name, Class<?>... fields) {
        this.name = name;
        this.fields = fields;
    }

    /** The types of the packet's fields, in order. */
    public Class<?>[] fields() {
        return fields.clone();
    }

    @Override
    public String toString() {
        return name;
    }

    public static final class Play {
        private Play() {
        }

        public static final class Server {
            /** Actions, then the rows they apply to. */
            public static final PacketType PLAYER_INFO = new PacketType("PLAYER_INFO", EnumSet.class, List.class);
            /** The profile ids of the rows to remove. */
            public static final PacketType PLAYER_INFO_REMOVE = new PacketType("PLAYER_INFO_REMOVE", List.class);
            /** Objective name, title, mode (0 create, 1 remove, 2 retitle), number format. */
            public static final PacketType SCOREBOARD_OBJECTIVE = new PacketType("SCOREBOARD_OBJECTIVE",
                    String.class, WrappedChatComponent.class, int.class, Optional.class);
            /** Slot (1 is the sidebar), objective name. */
            public static final PacketType SCOREBOARD_DISPLAY_OBJECTIVE = new PacketType("SCOREBOARD_DISPLAY_OBJECTIVE",
                    int.class, String.class);
            /** Score holder, objective name, value, display name, number format. */
            public static final PacketType SCOREBOARD_SCORE = new PacketType("SCOREBOARD_SCORE",
                    String.class, String.class, int.class, Optional.class, Optional.class);

            private Server() {
            }
        }
    }
}
