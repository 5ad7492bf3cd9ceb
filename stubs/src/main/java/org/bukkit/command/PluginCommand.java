// Stand-in for the Bukkit API type org.bukkit.command.PluginCommand: a command owned by a plug-in, run by its executor.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** The stand-in server creates one per command in plugin.yml; the executor defaults to the plug-in. */
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.executor = owner instanceof CommandExecutor ce ? ce : null;
    }

    /** Runs the executor; when it returns false the usage text is sent, as Bukkit does. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled() || executor == null) {
            return false;
        }
        boolean success = executor.onCommand(sender, this, commandLabel, args);
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    /**
     * Completions from the tab completer (or an executor that is one); without either, or when it
     * returns null, the names of online players matching the last argument.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = null;
        TabCompleter source = completer != null ? completer : executor instanceof TabCompleter tc ? tc : null;
        if (source != null) {
            completions = source.onTabComplete(sender, this, alias, args);
        }
        if (completions == null) {
            completions = new ArrayList<>();
            String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
            for (Player player : owningPlugin.getServer().getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(last)) {
                    completions.add(player.getName());
                }
            }
        }
        return completions;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor == null ? (owningPlugin instanceof CommandExecutor ce ? ce : null) : executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
