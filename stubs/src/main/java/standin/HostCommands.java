// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: the host's own console
// commands (help, spawn, drop, xp, player, as, tab, lag, tick, time, chunk, entities, stop, restart, and
// version/plugins for everyone). Other classes add theirs with register(...): WorldActions (block and entity actions).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.plugin.Plugin;

public final class HostCommands {
    /** A host command's work; an IllegalArgumentException prints its usage. */
    @FunctionalInterface
    public interface HostCommand {
        void run(String[] args, CommandSender sender) throws Exception;
    }

    private record Entry(String usage, boolean forPlayers, HostCommand handler) {
    }

    private static final Map<String, Entry> COMMANDS = new LinkedHashMap<>();

    static {
        register("help", "help", (args, sender) -> COMMANDS.values().forEach(e -> sender.sendMessage(e.usage)));
        register("spawn", "spawn <entity type> <world> <x> <y> <z> [count] [reason]", HostCommands::spawn);
        register("drop", "drop <material> <amount> <world> <x> <y> <z>", HostCommands::drop);
        register("xp", "xp <experience> <world> <x> <y> <z> [count]", (args, sender) -> {
            require(args.length == 5 || args.length == 6);
            int count = args.length > 5 ? Integer.parseInt(args[5]) : 1;
            int added = 0;
            for (int i = 0; i < count; i++) {
                added += world(args[1]).spawnOrb(location(args, 1), Integer.parseInt(args[0])).isValid() ? 1 : 0;
            }
            sender.sendMessage("Spawned " + added + " of " + count + " experience orbs in " + args[1]);
        });
        register("player", "player add <name> [op] [perm,perm...] [world x y z] | player move <name> <world> <x> <y> <z>"
                + " | player remove <name> | player list", HostCommands::player);
        register("as", "as <player> <command line>", (args, sender) -> {
            require(args.length >= 2);
            server().playerCommand(player(args[0]), String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        });
        register("tab", "tab <player|console> <partial command line>", (args, sender) -> {
            require(args.length >= 2);
            CommandSender who = args[0].equalsIgnoreCase("console") ? sender : player(args[0]).player();
            String line = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            sender.sendMessage("Completions: " + server().tabComplete(who, line));
        });
        register("lag", "lag <ms per tick, 0 = off>", (args, sender) -> {
            require(args.length == 1);
            server().setLag(Long.parseLong(args[0]));
            sender.sendMessage("Each tick now sleeps " + args[0] + " ms extra");
        });
        register("tick", "tick sprint <ticks>", (args, sender) -> {
            require(args.length == 2 && args[0].equals("sprint"));
            server().sprint(Integer.parseInt(args[1]));
            sender.sendMessage("Sprinting " + args[1] + " ticks");
        });
        register("time", "time set <0-23999> [world]", (args, sender) -> {
            require(args.length >= 2 && args[0].equals("set"));
            // Vanilla time set also accepts day, noon, night, midnight and unit suffixes such as
            // 1d; this stub parses only a plain number.
            world(args.length > 2 ? args[2] : "world").setTime(Long.parseLong(args[1]));
            sender.sendMessage("Set the time to " + args[1]);
        });
        register("chunk", "chunk <load|unload> <world> <chunkX> <chunkZ>", (args, sender) -> {
            require(args.length == 4);
            StandInChunk chunk = world(args[1]).chunk(Integer.parseInt(args[2]), Integer.parseInt(args[3]));
            require(args[0].equals("load") || args[0].equals("unload"));
            boolean done = args[0].equals("load") ? chunk.load() : chunk.unload(true);
            sender.sendMessage("Chunk " + args[1] + " " + args[2] + "," + args[3] + (done ? " " + args[0] + "ed"
                    : " not " + args[0] + "ed"));
        });
        register("entities", "entities [world]", HostCommands::entities);
        register("stop", "stop", (args, sender) -> {
            sender.sendMessage("Stopping the server");
            server().shutdown();
        });
        register("restart", "restart", (args, sender) -> {
            sender.sendMessage("Restarting the server");
            server().restart();
        });
        // Arguments are ignored here, unlike Bukkit's version command, which describes a named
        // plug-in and also appends the implemented API version.
        register("version", "version", true, (args, sender) -> sender.sendMessage("This server is running "
                + Bukkit.getName() + " version " + Bukkit.getVersion()));
        register("ver", "ver", true, COMMANDS.get("version").handler);
        register("plugins", "plugins", true, (args, sender) -> {
            List<String> names = new ArrayList<>();
            for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                names.add(plugin.getName() + (plugin.isEnabled() ? "" : " (disabled)"));
            }
            sender.sendMessage("Plugins (" + names.size() + "): " + String.join(", ", names));
        });
        register("pl", "pl", true, COMMANDS.get("plugins").handler);
        WorldActions.register();
    }

    private HostCommands() {
    }

    /** Adds a console-only host command. */
    public static void register(String name, String usage, HostCommand handler) {
        register(name, usage, false, handler);
    }

    /** Adds a host command, open to players too when forPlayers is set. */
    public static synchronized void register(String name, String usage, boolean forPlayers, HostCommand handler) {
        COMMANDS.put(name.toLowerCase(Locale.ROOT), new Entry(usage, forPlayers, handler));
    }

    /** Runs the host command of the line if there is one the sender may use; false otherwise. */
    static boolean run(CommandSender sender, String line) {
        // tab keeps a trailing empty argument (`tab Steve cl ` completes the sub-command).
        String[] parts = line.startsWith("tab ") ? line.split(" ", -1) : line.split(" ");
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        Entry entry;
        synchronized (HostCommands.class) {
            entry = COMMANDS.get(label.toLowerCase(Locale.ROOT));
        }
        if (entry == null || !(entry.forPlayers || sender instanceof ConsoleCommandSender)) {
            return false;
        }
        try {
            entry.handler.run(args, sender);
        } catch (IllegalArgumentException e) {
            sender.sendMessage((e.getMessage() == null ? "" : e.getMessage() + ". ") + "Usage: " + entry.usage);
        } catch (Exception e) {
            StandInServer.LOGGER.log(java.util.logging.Level.SEVERE, "Host command " + label + " failed", e);
        }
        return true;
    }

    private static void require(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    private static StandInServer server() {
        return (StandInServer) Bukkit.getServer();
    }

    private static StandInWorld world(String name) {
        StandInWorld world = server().world(name);
        if (world == null) {
            throw new IllegalArgumentException("No world named " + name);
        }
        return world;
    }

    private static StandInPlayer player(String name) {
        StandInPlayer player = server().player(name);
        if (player == null) {
            throw new IllegalArgumentException("No online player named " + name);
        }
        return player;
    }

    private static Location location(String[] args, int from) {
        return new Location(world(args[from]), Double.parseDouble(args[from + 1]), Double.parseDouble(args[from + 2]),
                Double.parseDouble(args[from + 3]));
    }

    private static void spawn(String[] args, CommandSender sender) {
        require(args.length >= 5 && args.length <= 7);
        EntityType type = EntityType.valueOf(args[0].toUpperCase(Locale.ROOT));
        int count = args.length > 5 ? Integer.parseInt(args[5]) : 1;
        SpawnReason reason = args.length > 6 ? SpawnReason.valueOf(args[6].toUpperCase(Locale.ROOT))
                : SpawnReason.NATURAL;
        List<Entity> added = server().spawn(type, location(args, 1), count, reason);
        sender.sendMessage("Spawned " + added.size() + " of " + count + " " + type + " in " + args[1]
                + (added.size() < count ? " (" + (count - added.size()) + " cancelled)" : ""));
    }

    private static void drop(String[] args, CommandSender sender) {
        require(args.length == 6);
        Material material = Material.valueOf(args[0].toUpperCase(Locale.ROOT));
        Item item = server().drop(material, Integer.parseInt(args[1]), location(args, 2));
        sender.sendMessage(item.isValid() ? "Dropped " + args[1] + " " + material + " in " + args[2]
                : "The item spawn was cancelled");
    }

    private static void player(String[] args, CommandSender sender) {
        require(args.length >= 1);
        StandInServer server = server();
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "add" -> {
                require(args.length >= 2);
                int i = 2;
                boolean op = args.length > i && args[i].equalsIgnoreCase("op");
                if (op) {
                    i++;
                }
                List<String> perms = new ArrayList<>();
                if (args.length > i && server.world(args[i]) == null) {
                    perms.addAll(Arrays.asList(args[i++].split(",")));
                }
                Location at = args.length > i ? location(args, i) : null;
                StandInPlayer player = server.addPlayer(args[1], op, perms, at);
                sender.sendMessage("Added " + player.getName() + (op ? " (op)" : "") + " at " + describe(player
                        .getLocation()));
            }
            case "move" -> {
                require(args.length == 6);
                StandInPlayer player = player(args[1]);
                boolean moved = server.movePlayer(player, location(args, 2));
                sender.sendMessage(player.getName() + (moved ? " moved to " : " stays at ")
                        + describe(player.getLocation()));
            }
            case "remove" -> {
                require(args.length == 2);
                server.removePlayer(player(args[1]), null);
                sender.sendMessage("Removed " + args[1]);
            }
            case "list" -> {
                List<String> names = new ArrayList<>();
                for (StandInPlayer player : server.players()) {
                    names.add(player.getName() + (player.isOp() ? " (op)" : "") + " " + describe(player.getLocation()));
                }
                sender.sendMessage("Players (" + names.size() + "): " + String.join("; ", names));
            }
            default -> require(false);
        }
    }

    private static void entities(String[] args, CommandSender sender) {
        List<World> worlds = args.length > 0 ? List.of(world(args[0])) : Bukkit.getWorlds();
        int total = 0;
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) {
                total++;
                String amount = entity instanceof Item item ? " x" + item.getItemStack().getAmount() + " "
                        + item.getItemStack().getType() : entity instanceof ExperienceOrb orb
                        ? " experience " + orb.getExperience() + " x" + orb.getCount() : "";
                String name = entity.getCustomName() != null ? " \"" + entity.getCustomName() + "\"" : "";
                sender.sendMessage(entity.getType() + " " + entity.getUniqueId() + " " + describe(entity.getLocation())
                        + name + amount);
            }
        }
        sender.sendMessage(total + " entities");
    }

    private static String describe(Location at) {
        return String.format(Locale.ROOT, "%s %.1f %.1f %.1f", at.getWorld().getName(), at.getX(), at.getY(),
                at.getZ());
    }
}
