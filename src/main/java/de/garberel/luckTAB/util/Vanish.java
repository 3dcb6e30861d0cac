package de.garberel.luckTAB.util;

import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

/**
 * Vanish detection through the metadata convention that vanish plugins (EssentialsX,
 * SuperVanish, PremiumVanish, CMI) share: a {@code vanished} value of true on the player.
 * No vanish plugin is needed at compile time.
 */
public final class Vanish {

    private static final String KEY = "vanished";

    private Vanish() {
    }

    /** Whether any plugin has marked the player as vanished. */
    public static boolean isVanished(Player player) {
        for (MetadataValue value : player.getMetadata(KEY)) {
            if (value.asBoolean()) {
                return true;
            }
        }
        return false;
    }
}
