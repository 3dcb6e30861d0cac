/*
 * Reports whether a player is AFK by asking up to three sources through reflection. The first
 * isAfk call runs resolve, which caches Method handles for each source it can find. Each probe
 * then returns false when its handles are null or a reflective call throws. isAfk ORs the probes
 * together. Calling resolve again clears the cache and repeats the lookups.
 */
package de.garberel.luckTAB.util;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * AFK detection across EssentialsX, CMI, and Purpur's built-in method. Everything is
 * reflective, so none of them is a hard dependency. If nothing answers, everyone counts
 * as active.
 */
public final class Afk {

    private Afk() {
    }

    private static Method essentialsGetUser;
    private static Method essentialsUserIsAfk;
    private static Method cmiGetUser;
    private static Method cmiUserIsAfk;
    private static Method purpurIsAfk;
    /**
     * Set by resolve, so isAfk resolves only once on its own. It stays true even when no source
     * was found.
     */
    private static boolean resolved;

    /** Resolves the available detectors, discarding any earlier lookups. */
    public static synchronized void resolve() {
        // Clearing first means a source that has vanished since the last resolve is no longer
        // probed.
        essentialsGetUser = null;
        essentialsUserIsAfk = null;
        cmiGetUser = null;
        cmiUserIsAfk = null;
        purpurIsAfk = null;
        resolved = true;

        resolveEssentials();
        resolveCmi();
        resolvePurpur();
    }

    private static void resolveEssentials() {
        Object essentials = Bukkit.getPluginManager().getPlugin("Essentials");
        if (essentials == null) {
            return;
        }
        try {
            essentialsGetUser = essentials.getClass().getMethod("getUser", Player.class);
            // isAfk is looked up on getUser's declared return type, so it binds to whatever user
            // class the installed plugin exposes.
            essentialsUserIsAfk = essentialsGetUser.getReturnType().getMethod("isAfk");
        } catch (ReflectiveOperationException exception) {
            essentialsGetUser = null;
            essentialsUserIsAfk = null;
        }
    }

    private static void resolveCmi() {
        if (Bukkit.getPluginManager().getPlugin("CMI") == null) {
            return;
        }
        try {
            Class<?> playerManager = Class.forName("com.Zrips.CMI.PlayerManager");
            Class<?> cmi = Class.forName("com.Zrips.CMI.CMI");
            cmiGetUser = playerManager.getMethod("getUser", Player.class);
            cmiUserIsAfk = cmiGetUser.getReturnType().getMethod("isAfk");
            // Only checked for existence here. If getInstance is missing, the catch disables the
            // CMI probe; cmiAfk performs the actual call.
            cmi.getMethod("getInstance");
        } catch (ReflectiveOperationException exception) {
            cmiGetUser = null;
            cmiUserIsAfk = null;
        }
    }

    private static void resolvePurpur() {
        try {
            // On servers whose Player has no isAfk method, this throws and leaves the Purpur probe
            // off.
            purpurIsAfk = Player.class.getMethod("isAfk");
        } catch (NoSuchMethodException exception) {
            purpurIsAfk = null;
        }
    }

    /** Whether the player is currently AFK according to any detected source. */
    public static boolean isAfk(Player player) {
        if (!resolved) {
            resolve();
        }
        // Short-circuits: once one source says true, later sources are not queried.
        return essentialsAfk(player) || cmiAfk(player) || purpurAfk(player);
    }

    private static boolean essentialsAfk(Player player) {
        if (essentialsGetUser == null || essentialsUserIsAfk == null) {
            return false;
        }
        try {
            Object plugin = Bukkit.getPluginManager().getPlugin("Essentials");
            Object user = essentialsGetUser.invoke(plugin, player);
            // Boolean.TRUE.equals turns a null or non-Boolean result into false.
            return user != null && Boolean.TRUE.equals(essentialsUserIsAfk.invoke(user));
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }

    private static boolean cmiAfk(Player player) {
        if (cmiGetUser == null || cmiUserIsAfk == null) {
            return false;
        }
        try {
            // The CMI instance and its player manager are fetched again on every call; only the
            // getUser and isAfk handles are cached.
            Class<?> cmi = Class.forName("com.Zrips.CMI.CMI");
            Object instance = cmi.getMethod("getInstance").invoke(null);
            Object manager = cmi.getMethod("getPlayerManager").invoke(instance);
            Object user = cmiGetUser.invoke(manager, player);
            return user != null && Boolean.TRUE.equals(cmiUserIsAfk.invoke(user));
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }

    private static boolean purpurAfk(Player player) {
        if (purpurIsAfk == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(purpurIsAfk.invoke(player));
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }
}
