// Stand-in for the ProtocolLib plug-in, written for this project: its presence under the name ProtocolLib, and the
// console command `packets <player> <type> <count>`, which plays the part of a client sending `count` packets of a
// PacketType.Play.Client type: each is handed to the registered listeners through the stand-in ProtocolManager, on a
// network thread, and the command prints how many of them the listeners cancelled.
package standin.plugins;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ProtocolLibStandIn extends JavaPlugin implements CommandExecutor {
    /** The network thread the players' packets arrive on. */
    private final ExecutorService network = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Netty Server IO");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void onEnable() {
        getCommand("packets").setExecutor(this);
    }

    /** The network thread ends with the plug-in, so a restart in the same JVM leaves none behind. */
    @Override
    public void onDisable() {
        network.shutdown();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 3) {
            return false;
        }
        Player player = null;
        for (Player online : getServer().getOnlinePlayers()) {
            if (online.getName().equalsIgnoreCase(args[0])) {
                player = online;
            }
        }
        if (player == null) {
            sender.sendMessage("[ProtocolLib] No online player named " + args[0]);
            return true;
        }
        PacketType type = clientPacketType(args[1]);
        if (type == null) {
            sender.sendMessage("[ProtocolLib] No client packet type named " + args[1]);
            return true;
        }
        int count;
        try {
            count = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            return false;
        }
        ProtocolManager manager = ProtocolLibrary.getProtocolManager();
        Player from = player;
        int[] sent = new int[1];
        int cancelled;
        try {
            // The packets reach the listeners on the network thread, as on a server; the command waits for them.
            cancelled = network.submit(() -> {
                int dropped = 0;
                // A kicked player's client sends nothing more.
                for (; sent[0] < count && from.isOnline(); sent[0]++) {
                    if (!manager.receiveClientPacket(from, new PacketContainer(type))) {
                        dropped++;
                    }
                }
                return dropped;
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
        sender.sendMessage("[ProtocolLib] " + player.getName() + " sent " + sent[0] + " " + type + " packet(s), "
                + cancelled + " cancelled" + (sent[0] < count ? " (disconnected after " + sent[0] + ")" : ""));
        return true;
    }

    /** The PacketType.Play.Client constant with the name (ignoring case), or null. */
    private static PacketType clientPacketType(String name) {
        for (Field field : PacketType.Play.Client.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == PacketType.class
                    && field.getName().equals(name.toUpperCase(Locale.ROOT))) {
                try {
                    return (PacketType) field.get(null);
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
