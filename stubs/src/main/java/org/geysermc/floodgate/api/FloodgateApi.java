// Stand-in for Floodgate's org.geysermc.floodgate.api.FloodgateApi (only the members LuckTAB calls).
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.bukkit.Bukkit;
import standin.StandInPlayer;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() {
    }

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    /** True for players who joined as Bedrock players. */
    public boolean isFloodgatePlayer(UUID uuid) {
        return Bukkit.getPlayer(uuid) instanceof StandInPlayer player && player.isBedrock();
    }
}
