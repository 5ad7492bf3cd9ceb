// Stand-in for the ProtocolLib type com.comphenix.protocol.ProtocolManager: the registered packet listeners, and
// receiveClientPacket, through which the stand-in server hands them a packet a player sent. A listener's exception is
// logged, as ProtocolLib reports it, and the next listener still runs.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ProtocolManager {
    private final List<PacketAdapter> listeners = new CopyOnWriteArrayList<>();

    ProtocolManager() {
    }

    public void addPacketListener(PacketAdapter listener) {
        listeners.add(listener);
    }

    public void removePacketListeners(Plugin plugin) {
        listeners.removeIf(l -> l.getPlugin() == plugin);
    }

    /**
     * Hands the packet from the player to every listener for its type, lowest priority first.
     *
     * @return false when a listener cancelled it (the server then drops it)
     */
    public boolean receiveClientPacket(Player sender, PacketContainer packet) {
        List<PacketAdapter> targets = new ArrayList<>();
        for (PacketAdapter listener : listeners) {
            if (listener.getReceivingTypes().contains(packet.getType())) {
                targets.add(listener);
            }
        }
        targets.sort(Comparator.comparing(PacketAdapter::getPriority));
        PacketEvent event = new PacketEvent(packet, sender);
        for (PacketAdapter listener : targets) {
            try {
                listener.onPacketReceiving(event);
            } catch (RuntimeException e) {
                listener.getPlugin().getLogger().log(Level.SEVERE, "[ProtocolLib] Unhandled exception in "
                        + "onPacketReceiving(PacketEvent) for " + listener.getPlugin().getName(), e);
            }
        }
        return !event.isCancelled();
    }
}
