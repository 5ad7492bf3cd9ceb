// Stand-in for the Bukkit API type org.bukkit.plugin.PluginManager: only the members this plug-in and JavaPlugin call.
// The stand-in server implements registerEvents/callEvent with HandlerList.registerEvents/callEvent.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
