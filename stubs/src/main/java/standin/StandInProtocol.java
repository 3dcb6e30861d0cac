// Stand-in for ProtocolLib's packet manager on the stand-in server: each packet updates what the receiving player's
// client holds from packets (View): tab list rows that are not players and packet scoreboards.
package standin;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers.PlayerInfoAction;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public final class StandInProtocol implements ProtocolManager {
    private static final int SLOT_SIDEBAR = 1;

    @Override
    public PacketContainer createPacket(PacketType type) {
        return new PacketContainer(type);
    }

    /**
     * Only records the packet in the receiver's View and sends nothing over a network; a receiver
     * that is not a StandInPlayer fails the cast.
     */
    @Override
    public void sendServerPacket(Player receiver, PacketContainer packet) {
        ((StandInPlayer) receiver).packets().receive(packet);
    }

    private static String legacy(Object handle) {
        return StandInSender.LEGACY.serialize((Component) handle);
    }

    /** One client's packet state; a new connection (a new join) starts empty. */
    static final class View {
        /** Rows by profile id: profile name, then display name (null: the profile name shows). */
        private final Map<UUID, String[]> rows = new LinkedHashMap<>();
        /** Objectives by name: the title, then the scores by holder. */
        private final Map<String, Objective> objectives = new HashMap<>();
        private String sidebar;

        private static final class Objective {
            private String title;
            private final Map<String, Score> scores = new HashMap<>();
        }

        private record Score(String holder, int value, String text) {
        }

        synchronized void receive(PacketContainer packet) {
            PacketType type = packet.getType();
            if (type == PacketType.Play.Server.PLAYER_INFO) {
                Set<PlayerInfoAction> actions = packet.getPlayerInfoActions().read(0);
                for (PlayerInfoData data : packet.getPlayerInfoDataLists().read(1)) {
                    UUID id = data.getProfile().getUUID();
                    if (actions.contains(PlayerInfoAction.ADD_PLAYER)) {
                        rows.put(id, new String[] {data.getProfile().getName(), null});
                    }
                    if (actions.contains(PlayerInfoAction.UPDATE_DISPLAY_NAME) && rows.containsKey(id)) {
                        WrappedChatComponent name = data.getDisplayName();
                        rows.get(id)[1] = name == null ? null : legacy(name.getHandle());
                    }
                }
            } else if (type == PacketType.Play.Server.PLAYER_INFO_REMOVE) {
                packet.getUUIDLists().read(0).forEach(rows::remove);
            } else if (type == PacketType.Play.Server.SCOREBOARD_OBJECTIVE) {
                String name = packet.getStrings().read(0);
                int mode = packet.getIntegers().read(0);
                if (mode == 1) {
                    objectives.remove(name);
                    sidebar = name.equals(sidebar) ? null : sidebar;
                    return;
                }
                Objective objective = mode == 0 ? new Objective() : objectives.get(name);
                if (objective != null) {
                    objective.title = legacy(packet.getChatComponents().read(0).getHandle());
                    objectives.put(name, objective);
                }
            } else if (type == PacketType.Play.Server.SCOREBOARD_DISPLAY_OBJECTIVE) {
                if (packet.getIntegers().read(0) == SLOT_SIDEBAR) {
                    sidebar = packet.getStrings().read(0);
                }
            } else if (type == PacketType.Play.Server.SCOREBOARD_SCORE) {
                String holder = packet.getStrings().read(0);
                Objective objective = objectives.get(packet.getStrings().read(1));
                Optional<?> text = packet.getModifier().<Optional<?>>withType(Optional.class).read(0);
                if (objective != null) {
                    objective.scores.put(holder, new Score(holder, packet.getIntegers().read(0),
                            text == null ? holder : text.map(StandInProtocol::legacy).orElse(holder)));
                }
            }
        }

        /** The rows that are not players: profile name, then the text shown. */
        synchronized List<String[]> rows() {
            return rows.values().stream().map(row -> new String[] {row[0], row[1] == null ? row[0] : row[1]}).toList();
        }

        /** The objective shown in the sidebar slot: its title, then each line with its number; null when none. */
        synchronized List<String> sidebar() {
            Objective objective = sidebar == null ? null : objectives.get(sidebar);
            if (objective == null) {
                return null;
            }
            List<Score> scores = new ArrayList<>(objective.scores.values());
            scores.sort(Comparator.comparingInt(Score::value).reversed().thenComparing(Score::holder));
            List<String> lines = new ArrayList<>(List.of(objective.title));
            scores.forEach(score -> lines.add(score.text() + " | " + score.value()));
            return lines;
        }
    }
}
