// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: the console as a
// command sender. It has every permission; what it receives is logged (colours stripped) and kept.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;

public class ConsoleSender implements ConsoleCommandSender {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    @Override
    public void sendMessage(String message) {
        String text = ChatColor.stripColor(message);
        messages.add(text);
        StandInServer.LOGGER.info(text);
    }

    /** Everything received so far, colours stripped. */
    public List<String> messages() {
        return messages;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
