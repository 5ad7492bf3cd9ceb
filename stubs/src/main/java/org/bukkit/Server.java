// Stand-in for the Bukkit API type org.bukkit.Server: everything the plug-in, bStats and the API stand-in ask of the
// server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    List<World> getWorlds();

    World getWorld(String name);

    int getViewDistance();

    int getSimulationDistance();

    /** Paper: average TPS over the last 1, 5 and 15 minutes. */
    double[] getTPS();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    /** The command registered under this name or alias, used by JavaPlugin.getCommand. */
    PluginCommand getPluginCommand(String name);

    Logger getLogger();

    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);

    boolean isPrimaryThread();

    void shutdown();

    AsyncScheduler getAsyncScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    boolean isGlobalTickThread();

    boolean isOwnedByCurrentRegion(Entity entity);

    boolean isOwnedByCurrentRegion(Location location);

    boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ);
}
