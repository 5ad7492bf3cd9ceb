// Stand-in for the Bukkit API type org.bukkit.plugin.InvalidDescriptionException: a plugin.yml that cannot be used.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }
}
