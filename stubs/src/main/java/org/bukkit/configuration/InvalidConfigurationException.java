// Stand-in for the Bukkit API's org.bukkit.configuration.InvalidConfigurationException.
package org.bukkit.configuration;

/**
 * Has one constructor; Bukkit's has four.
 */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
