// Stand-in for the PlaceholderAPI plug-in, written for this project: its presence under the name PlaceholderAPI,
// the console commands `papi parse <player|--null> <text>` (resolves %identifier_params% through the stand-in
// registry me.clip.placeholderapi.PlaceholderAPI) and `papi list`, and an empty registry once it is disabled.
package standin.plugins;

import java.util.Arrays;
import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderApiStandIn extends JavaPlugin implements CommandExecutor {

    @Override
    public void onEnable() {
        getCommand("papi").setExecutor(this);
    }

    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
            sender.sendMessage("[PlaceholderAPI] Registered expansions: " + PlaceholderAPI.getRegisteredIdentifiers());
            return true;
        }
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            return false;
        }
        OfflinePlayer player = null;
        if (!args[1].equalsIgnoreCase("--null")) {
            player = onlinePlayer(args[1]);
            if (player == null) {
                sender.sendMessage("[PlaceholderAPI] No online player named " + args[1]);
                return true;
            }
        }
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        sender.sendMessage(PlaceholderAPI.setPlaceholders(player, text));
        return true;
    }

    private Player onlinePlayer(String name) {
        for (Player online : getServer().getOnlinePlayers()) {
            if (online.getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                return online;
            }
        }
        return null;
    }
}
