// Stand-in for the Bukkit API type org.bukkit.metadata.MetadataValue: only the members this plug-in and the server
// call.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    int asInt();

    long asLong();

    String asString();

    Plugin getOwningPlugin();
}
