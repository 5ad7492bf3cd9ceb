// Stand-in for the Bukkit API type org.bukkit.generator.WorldInfo: only the members this plug-in calls.
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
}
