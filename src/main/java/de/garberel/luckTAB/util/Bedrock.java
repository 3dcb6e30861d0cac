/*
 * Answers whether a player joined from Bedrock by calling Floodgate's or Geyser's API through
 * reflection, so neither plugin is needed at compile time. resolve must run first: it loads both
 * hooks and reports which are live, and until then available() is false. is() asks the hooks once
 * per UUID and caches the answer until forget() or the next resolve().
 */
package de.garberel.luckTAB.util;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Detects Bedrock players joined through Floodgate or Geyser. The plugins are looked up
 * reflectively: absent or failing, everyone is treated as a Java player.
 */
public final class Bedrock {

    /**
     * Holds per-UUID answers, including false ones, so a failed lookup stays false until it is
     * cleared.
     */
    private static final Map<UUID, Boolean> CACHE = new ConcurrentHashMap<>();
    private static volatile Object floodgate;
    private static volatile Method floodgateCheck;
    private static volatile Object geyser;
    private static volatile Method geyserCheck;

    private Bedrock() {}

    /**
     * Resets all state before checking wanted, so resolve(false) turns detection off. Returns a
     * label such as "Floodgate and Geyser" when both hooks load, or null when none does.
     */
    public static String resolve(boolean wanted) {
        CACHE.clear();
        floodgate = null;
        floodgateCheck = null;
        geyser = null;
        geyserCheck = null;
        if (!wanted) {
            return null;
        }
        if (Bukkit.getPluginManager().getPlugin("floodgate") != null) {
            try {
                Class<?> api = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                floodgate = api.getMethod("getInstance").invoke(null);
                floodgateCheck = api.getMethod("isFloodgatePlayer", UUID.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // A partial failure leaves floodgate null, which disables this hook even if the
                // check method was found.
                floodgate = null;
            }
        }
        if (Bukkit.getPluginManager().getPlugin("Geyser-Spigot") != null) {
            try {
                Class<?> api = Class.forName("org.geysermc.geyser.api.GeyserApi");
                geyser = api.getMethod("api").invoke(null);
                geyserCheck = api.getMethod("isBedrockPlayer", UUID.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                geyser = null;
            }
        }
        if (floodgate != null) {
            return geyser != null ? "Floodgate and Geyser" : "Floodgate";
        }
        return geyser != null ? "Geyser" : null;
    }

    public static boolean available() {
        return floodgate != null || geyser != null;
    }

    public static boolean is(Player player) {
        if (!available()) {
            return false;
        }
        return CACHE.computeIfAbsent(player.getUniqueId(), Bedrock::lookup);
    }

    private static boolean lookup(UUID uuid) {
        // Floodgate is asked first; Geyser is asked only when Floodgate says no or is absent.
        return ask(floodgate, floodgateCheck, uuid) || ask(geyser, geyserCheck, uuid);
    }

    private static boolean ask(Object api, Method check, UUID uuid) {
        if (api == null || check == null) {
            return false;
        }
        try {
            // A null or non-Boolean result counts as a Java player.
            return Boolean.TRUE.equals(check.invoke(api, uuid));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    public static void forget(UUID uuid) {
        CACHE.remove(uuid);
    }
}
