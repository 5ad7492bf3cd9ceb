// Stand-in for the ProtocolLib type com.comphenix.protocol.events.PacketEvent: one packet passing the listeners.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import org.bukkit.entity.Player;

/**
 * No getPacket here, unlike ProtocolLib; listeners reach only type and player.
 */
public class PacketEvent {
    private final PacketContainer packet;
    private final Player player;
    private boolean cancelled;

    public PacketEvent(PacketContainer packet, Player player) {
        this.packet = packet;
        this.player = player;
    }

    public PacketType getPacketType() {
        return packet.getType();
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
