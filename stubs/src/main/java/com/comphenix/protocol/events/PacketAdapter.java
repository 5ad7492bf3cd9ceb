// Stand-in for the ProtocolLib type com.comphenix.protocol.events.PacketAdapter: a plug-in's listener for some
// packet types.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Set;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter {
    protected final Plugin plugin;
    private final ListenerPriority priority;
    private final Set<PacketType> receivingTypes;

    public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
        this.plugin = plugin;
        this.priority = priority;
        this.receivingTypes = Set.of(types);
    }

    /** Called for each received packet of one of the types. */
    public void onPacketReceiving(PacketEvent event) {
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public ListenerPriority getPriority() {
        return priority;
    }

    public Set<PacketType> getReceivingTypes() {
        return receivingTypes;
    }
}
