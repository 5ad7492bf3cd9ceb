// Stand-in for the Bukkit API type org.bukkit.entity.Player: only the members this plug-in calls (simulation
// distance by reflection).
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    void kickPlayer(String message);

    boolean performCommand(String command);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Paper. */
    int getSimulationDistance();

    /** Paper. */
    void setSimulationDistance(int simulationDistance);

    Spigot spigot();

    /** Spigot's extra player methods; the server supplies the implementation. */
    abstract class Spigot {
        public abstract void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
