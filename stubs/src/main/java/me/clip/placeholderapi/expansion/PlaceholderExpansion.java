// Stand-in for the PlaceholderAPI type me.clip.placeholderapi.expansion.PlaceholderExpansion: a provider of
// %<identifier>_<params>% placeholders; register() puts it into the registry that PlaceholderAPI.setPlaceholders reads.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered when PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The value for the params, or null when unknown; by default asks onPlaceholderRequest with the online player. */
    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player instanceof Player online ? online : null, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Registers the expansion under its identifier, replacing an earlier one with the same identifier. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
