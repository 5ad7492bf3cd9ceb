// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerCommandSendEvent: the command names sent to a
// player for completion; listeners may remove some.
package org.bukkit.event.player;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerCommandSendEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Collection<String> commands;

    public PlayerCommandSendEvent(Player player, Collection<String> commands) {
        super(player);
        this.commands = commands;
    }

    public Collection<String> getCommands() {
        return commands;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
