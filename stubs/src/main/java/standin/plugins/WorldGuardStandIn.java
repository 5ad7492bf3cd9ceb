// Stand-in for the WorldGuard plug-in, written for this project: its presence under the name WorldGuard, cuboid
// regions per world in the stand-in region container (com.sk89q.worldguard...), defined from
// plugins/WorldGuard/regions.yml at enable and by the console commands `rg define <world> <id> <x1> <y1> <z1>
// <x2> <y2> <z2>`, `rg remove <world> <id>` and `rg list [world]`. Regions are kept in memory only; disabling
// forgets them.
//
// regions.yml:   <world>:
//                  <region id>:
//                    min: [x, y, z]
//                    max: [x, y, z]
package standin.plugins;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardStandIn extends JavaPlugin implements CommandExecutor {

    @Override
    public void onEnable() {
        getCommand("rg").setExecutor(this);
        File file = new File(getDataFolder(), "regions.yml");
        if (file.isFile()) {
            loadRegions(YamlConfiguration.loadConfiguration(file));
        }
    }

    @Override
    public void onDisable() {
        container().clear();
    }

    private void loadRegions(YamlConfiguration regions) {
        int count = 0;
        for (String worldName : regions.getKeys(false)) {
            World world = getServer().getWorld(worldName);
            ConfigurationSection section = regions.getConfigurationSection(worldName);
            if (world == null || section == null) {
                getLogger().warning("regions.yml: no world named " + worldName + ", its regions are skipped");
                continue;
            }
            for (String id : section.getKeys(false)) {
                List<Integer> min = section.getIntegerList(id + ".min");
                List<Integer> max = section.getIntegerList(id + ".max");
                if (min.size() != 3 || max.size() != 3) {
                    getLogger().warning("regions.yml: region " + worldName + "/" + id + " needs min and max as [x, y, z]");
                    continue;
                }
                manager(world).addRegion(new ProtectedCuboidRegion(id,
                        BlockVector3.at(min.get(0), min.get(1), min.get(2)),
                        BlockVector3.at(max.get(0), max.get(1), max.get(2))));
                count++;
            }
        }
        getLogger().info("Loaded " + count + " region(s) from regions.yml");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            return false;
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        if (action.equals("list") && args.length <= 2) {
            List<World> worlds = new ArrayList<>();
            if (args.length == 2) {
                World world = world(sender, args[1]);
                if (world == null) {
                    return true;
                }
                worlds.add(world);
            } else {
                worlds.addAll(getServer().getWorlds());
            }
            for (World world : worlds) {
                for (ProtectedRegion region : manager(world).getRegions().values()) {
                    sender.sendMessage("[WorldGuard] " + world.getName() + " " + describe(region));
                }
            }
            return true;
        }
        if (action.equals("remove") && args.length == 3) {
            World world = world(sender, args[1]);
            if (world != null) {
                boolean removed = !manager(world).removeRegion(args[2]).isEmpty();
                sender.sendMessage("[WorldGuard] " + (removed ? "Removed region " : "No region ") + args[2]
                        + " in " + world.getName());
            }
            return true;
        }
        if (action.equals("define") && args.length == 9) {
            World world = world(sender, args[1]);
            if (world == null) {
                return true;
            }
            int[] c = new int[6];
            try {
                for (int i = 0; i < 6; i++) {
                    c[i] = Integer.parseInt(args[3 + i]);
                }
            } catch (NumberFormatException e) {
                sender.sendMessage("[WorldGuard] Coordinates must be whole numbers");
                return true;
            }
            ProtectedCuboidRegion region = new ProtectedCuboidRegion(args[2],
                    BlockVector3.at(c[0], c[1], c[2]), BlockVector3.at(c[3], c[4], c[5]));
            manager(world).addRegion(region);
            sender.sendMessage("[WorldGuard] Defined region in " + world.getName() + ": " + describe(region));
            return true;
        }
        return false;
    }

    private World world(CommandSender sender, String name) {
        World world = getServer().getWorld(name);
        if (world == null) {
            sender.sendMessage("[WorldGuard] No world named " + name);
        }
        return world;
    }

    private static String describe(ProtectedRegion region) {
        if (region instanceof ProtectedCuboidRegion cuboid) {
            BlockVector3 min = cuboid.getMinimumPoint();
            BlockVector3 max = cuboid.getMaximumPoint();
            return region.getId() + " (" + min.x() + ", " + min.y() + ", " + min.z() + ") - ("
                    + max.x() + ", " + max.y() + ", " + max.z() + ")";
        }
        return region.getId();
    }

    private static RegionContainer container() {
        return WorldGuard.getInstance().getPlatform().getRegionContainer();
    }

    private static RegionManager manager(World world) {
        return container().get(BukkitAdapter.adapt(world));
    }
}
