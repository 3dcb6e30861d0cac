// Stand-in bridge to the LuckPerms API's package-private LuckPermsProvider.register (only what the stand-in LuckPerms calls).
package net.luckperms.api;

/**
 * Lets the in-memory LuckPerms stand-in register itself, as a LuckPerms server does on start.
 */
public final class LuckPermsProviderBridge {

    private LuckPermsProviderBridge() {
    }

    /** Makes {@code luckPerms} the instance {@link LuckPermsProvider#get()} returns, replacing any earlier one. */
    public static void register(final LuckPerms luckPerms) {
        LuckPermsProvider.register(luckPerms);
    }
}
