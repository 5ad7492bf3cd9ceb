// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: the server itself,
// with its worlds, players, tick loop, plug-ins, console and commands. Start it with main (console on standard
// input) or, in tests, with start(...) and the methods the host commands use.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

public class StandInServer implements Server {
    /** The server's logger; plug-in loggers are its children, and its records go to log4j. */
    public static final Logger LOGGER = Logger.getLogger("StandIn");
    private static final long TICK_NANOS = 50_000_000L;

    static {
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(new Log4jHandler());
    }

    private final File dir;
    private final StandInPluginManager pluginManager;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final ConsoleSender console = new ConsoleSender();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final ArrayDeque<Long> tickEnds = new ArrayDeque<>();
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private final Object tickLock = new Object();
    private Thread tickThread;
    private volatile boolean running = true;
    private volatile boolean restarting;
    private volatile long currentTick;
    private volatile long lagMillis;
    private volatile long sprintUntilTick;

    private StandInServer(File dir) {
        this.dir = dir;
        this.pluginManager = new StandInPluginManager(this);
    }

    /**
     * Starts a server in dir with the stand-in plug-ins named in with and the given plug-in jars, plugins
     * folders or exploded plug-in folders; returns once every plug-in is enabled.
     */
    public static StandInServer start(File dir, Set<String> with, File... plugins) {
        StandInServer server = new StandInServer(dir);
        Bukkit.setServer(server);
        server.tickThread = new Thread(() -> server.run(with, plugins), "Server thread");
        server.tickThread.start();
        try {
            server.started.join();
        } catch (CompletionException e) {
            throw new IllegalStateException("The stand-in server did not start", e.getCause());
        }
        return server;
    }

    /** java -jar standin-server.jar [--dir d] [--with a,b] [--https port [--versions file]] plugin... */
    public static void main(String[] args) throws Exception {
        File dir = new File(".");
        Set<String> with = new LinkedHashSet<>();
        List<File> plugins = new ArrayList<>();
        Integer httpsPort = null;
        File versions = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = new File(args[++i]);
                case "--with" -> with.addAll(Arrays.asList(args[++i].split(",")));
                case "--https" -> httpsPort = Integer.parseInt(args[++i]);
                case "--versions" -> versions = new File(args[++i]);
                default -> plugins.add(new File(args[i]));
            }
        }
        dir.mkdirs();
        if (httpsPort != null) {
            // The HTTPS stand-in is its own class (standin.HttpsStandIn); started here when it is present.
            try {
                Class.forName("standin.HttpsStandIn").getMethod("start", File.class, int.class, File.class)
                        .invoke(null, dir, httpsPort, versions);
            } catch (ClassNotFoundException e) {
                LOGGER.warning("--https: this build has no standin.HttpsStandIn");
            }
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isBlank()) {
                        try {
                            // Trailing spaces stay: `tab Steve cl ` completes an empty last argument.
                            ((StandInServer) Bukkit.getServer()).console(line.stripLeading());
                        } catch (IllegalStateException e) {
                            LOGGER.warning(e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Console reader stopped", e);
            }
        }, "Console reader");
        reader.setDaemon(true);
        StandInServer server;
        // The restart command stops the server and, as a server's start script does, starts it again here.
        do {
            try {
                server = start(dir, with, plugins.toArray(new File[0]));
            } catch (IllegalStateException e) {
                LOGGER.log(Level.SEVERE, "The stand-in server did not start", e.getCause());
                System.exit(1);
                return;
            }
            if (reader.getState() == Thread.State.NEW) {
                reader.start();
            }
            server.stopped.join();
        } while (server.restarting);
        System.exit(0);
    }

    /** The tick thread: start-up, the tick loop, then shut-down. */
    private void run(Set<String> with, File[] plugins) {
        try {
            long begin = System.nanoTime();
            LOGGER.info("Starting stand-in server in " + dir.getAbsolutePath());
            pluginManager.loadStandIns(with);
            for (File file : plugins) {
                pluginManager.load(file);
            }
            createWorld("world", World.Environment.NORMAL);
            createWorld("world_nether", World.Environment.NETHER);
            createWorld("world_the_end", World.Environment.THE_END);
            pluginManager.enableAll();
            LOGGER.info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"",
                    (System.nanoTime() - begin) / 1e9));
            started.complete(null);
            loop();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Stand-in server failed", t);
            started.completeExceptionally(t);
        } finally {
            shutdownNow();
        }
    }

    private void createWorld(String name, World.Environment environment) throws IOException {
        StandInWorld world = new StandInWorld(this, name, environment);
        worlds.put(name.toLowerCase(Locale.ROOT), world);
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                world.getChunkAt(x, z);
            }
        }
        world.restoreEntities(new File(dir, name + "/entities.yml"));
    }

    private void loop() throws InterruptedException {
        long next = System.nanoTime();
        while (running) {
            tick();
            if (lagMillis > 0) {
                Thread.sleep(lagMillis);
            }
            long now = System.nanoTime();
            synchronized (tickEnds) {
                tickEnds.addLast(now);
                while (now - tickEnds.getFirst() > 15 * 60 * 1_000_000_000L) {
                    tickEnds.removeFirst();
                }
            }
            next += TICK_NANOS;
            if (currentTick < sprintUntilTick) {
                // Sprinting: the next tick starts at once.
                next = now;
            } else if (next > now) {
                Thread.sleep((next - now) / 1_000_000, (int) ((next - now) % 1_000_000));
            } else {
                // No catch-up after a slow tick: the TPS shows the lag.
                next = now;
            }
        }
    }

    private void tick() {
        currentTick++;
        Runnable job;
        while ((job = pending.poll()) != null) {
            job.run();
        }
        scheduler.heartbeat(currentTick);
        for (StandInWorld world : worlds.values()) {
            world.tick();
        }
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
    }

    /** Disables the plug-ins in reverse order, saves the worlds' entities and ends the server. */
    private void shutdownNow() {
        running = false;
        try {
            LOGGER.info("Stopping server");
            pluginManager.disableAll();
            for (StandInPlayer player : players()) {
                player.kickPlayer("Server closed");
            }
            for (StandInWorld world : worlds.values()) {
                world.saveEntities(new File(dir, world.getName() + "/entities.yml"));
            }
            scheduler.shutdown();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Error while stopping the server", t);
        } finally {
            // Work handed in while the server stopped still runs, so that no caller waits forever.
            Runnable job;
            while ((job = pending.poll()) != null) {
                job.run();
            }
            synchronized (tickLock) {
                tickLock.notifyAll();
            }
            stopped.complete(null);
        }
    }

    // ---- Test and host-command API ----

    /** Runs a console line on the tick thread and returns what the console received meanwhile. */
    public List<String> console(String line) {
        return sync(() -> {
            int before = console.messages().size();
            dispatchCommand(console, line);
            return new ArrayList<>(console.messages().subList(before, console.messages().size()));
        });
    }

    /** Everything the console sender received so far. */
    public List<String> consoleMessages() {
        return console.messages();
    }

    /** Runs the task on the tick thread (at once when already there) and returns its result. */
    public <T> T sync(Callable<T> task) {
        if (Thread.currentThread() == tickThread) {
            try {
                return task.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (!running) {
            throw new IllegalStateException("The server is stopped");
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        pending.add(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException re) {
                throw re;
            } else if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    public void sync(Runnable task) {
        sync(() -> {
            task.run();
            return null;
        });
    }

    /** Blocks until n more ticks have run. */
    public void waitTicks(int n) {
        if (Thread.currentThread() == tickThread) {
            throw new IllegalStateException("waitTicks on the tick thread");
        }
        long target = currentTick + n;
        synchronized (tickLock) {
            while (currentTick < target && running) {
                try {
                    tickLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Stops the server (as the stop command) and waits until it has stopped. */
    public void stop() {
        running = false;
        stopped.join();
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** Each tick sleeps this many extra milliseconds (0 = off). */
    public void setLag(long millis) {
        lagMillis = Math.max(0, millis);
    }

    /** The next ticks run one after another without waiting, as `tick sprint` does. */
    public void sprint(int ticks) {
        sprintUntilTick = currentTick + ticks;
    }

    public File getDirectory() {
        return dir;
    }

    /** Spawns count entities of the type at the location, firing the spawn events; returns those added. */
    public List<Entity> spawn(EntityType type, Location location, int count, SpawnReason reason) {
        return sync(() -> {
            List<Entity> added = new ArrayList<>();
            StandInWorld world = (StandInWorld) location.getWorld();
            for (int i = 0; i < count; i++) {
                Entity entity = world.spawn(location.clone(), type, reason);
                if (entity.isValid()) {
                    added.add(entity);
                }
            }
            return added;
        });
    }

    /** Drops an item entity (ItemSpawnEvent); the amount may be above the maximum stack size. */
    public Item drop(Material material, int amount, Location location) {
        return sync(() -> location.getWorld().dropItem(location.clone(), new ItemStack(material, amount)));
    }

    /**
     * A player joins at the location (the spawn of "world" when null): PlayerJoinEvent, then
     * PlayerCommandSendEvent with the commands it may use.
     */
    public StandInPlayer addPlayer(String name, boolean op, Collection<String> permissions, Location location) {
        return sync(() -> {
            if (player(name) != null) {
                throw new IllegalArgumentException(name + " is already online");
            }
            Location at = location != null ? location : getWorld("world").getSpawnLocation();
            at.getChunk();
            StandInPlayer player = new StandInPlayer(this, name, op, permissions, at);
            synchronized (players) {
                players.put(name.toLowerCase(Locale.ROOT), player);
            }
            ((StandInWorld) at.getWorld()).add(player);
            LOGGER.info(name + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player.player()));
            List<String> commands = new ArrayList<>(pluginManager.commandLabels());
            commands.addAll(List.of("version", "ver", "plugins", "pl", "bukkit:version", "bukkit:ver",
                    "bukkit:plugins", "bukkit:pl"));
            pluginManager.callEvent(new PlayerCommandSendEvent(player.player(), commands));
            player.setCommands(commands);
            return player;
        });
    }

    /** The player leaves: PlayerQuitEvent, then it is taken out of its world. */
    public void removePlayer(StandInPlayer player, String reason) {
        sync(() -> {
            synchronized (players) {
                if (players.remove(player.getName().toLowerCase(Locale.ROOT)) == null) {
                    return;
                }
            }
            pluginManager.callEvent(new PlayerQuitEvent(player.player()));
            player.quit();
            LOGGER.info(player.getName() + " left the game" + (reason == null ? "" : ": " + reason));
        });
    }

    /** Moves the player (PlayerMoveEvent; a cancelled move keeps it where it was); true when moved. */
    public boolean movePlayer(StandInPlayer player, Location to) {
        return sync(() -> {
            PlayerMoveEvent event = new PlayerMoveEvent(player.player(), player.getLocation(), to.clone());
            pluginManager.callEvent(event);
            return !event.isCancelled() && player.teleport(event.getTo());
        });
    }

    /** Runs a line as the player typed it: PlayerCommandPreprocessEvent first; a cancelled one does nothing. */
    public void playerCommand(StandInPlayer player, String line) {
        sync(() -> {
            String message = line.startsWith("/") ? line : "/" + line;
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player.player(), message);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                LOGGER.info(player.getName() + " issued server command: " + message + " (cancelled)");
            } else {
                LOGGER.info(player.getName() + " issued server command: " + message);
                dispatchCommand(player.player(), event.getMessage().substring(1));
            }
        });
    }

    /** The completions of a partial command line for the sender. */
    public List<String> tabComplete(CommandSender sender, String line) {
        return sync(() -> {
            String text = line.startsWith("/") ? line.substring(1) : line;
            String[] parts = text.split(" ", -1);
            if (parts.length == 1) {
                List<String> labels = new ArrayList<>();
                for (String label : pluginManager.commandLabels()) {
                    if (label.startsWith(parts[0].toLowerCase(Locale.ROOT))) {
                        labels.add(label);
                    }
                }
                return labels;
            }
            PluginCommand command = pluginManager.command(parts[0]);
            if (command == null) {
                return new ArrayList<String>();
            }
            return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        });
    }

    public StandInPlayer player(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase(Locale.ROOT));
        }
    }

    public List<StandInPlayer> players() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    public StandInWorld world(String name) {
        return worlds.get(name.toLowerCase(Locale.ROOT));
    }

    // ---- org.bukkit.Server ----

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "1.0.0-standin (MC: 1.21.4)";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (StandInPlayer player : players()) {
            online.add(player.player());
        }
        return online;
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public World getWorld(String name) {
        return world(name);
    }

    @Override
    public int getViewDistance() {
        return 10;
    }

    @Override
    public int getSimulationDistance() {
        return 10;
    }

    /** Average TPS over the last 1, 5 and 15 minutes, measured from the tick loop and capped at 20. */
    @Override
    public double[] getTPS() {
        synchronized (tickEnds) {
            return new double[] {tps(60), tps(300), tps(900)};
        }
    }

    private double tps(int seconds) {
        if (tickEnds.size() < 2) {
            return 20.0;
        }
        long last = tickEnds.getLast();
        long first = last;
        int ticks = 0;
        for (var it = tickEnds.descendingIterator(); it.hasNext(); ) {
            long end = it.next();
            if (last - end > seconds * 1_000_000_000L) {
                break;
            }
            first = end;
            ticks++;
        }
        if (ticks < 2) {
            return 20.0;
        }
        return Math.min(20.0, (ticks - 1) / ((last - first) / 1e9));
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Runs a command line: plug-in commands and aliases first, then the host commands (console only, but for
     * the few open to players), otherwise "Unknown command".
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = pluginManager.command(label);
        if (command != null) {
            try {
                command.execute(sender, label, args);
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                        + command.getPlugin().getName(), t);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
            return true;
        }
        if (HostCommands.run(sender, line)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"help\" for help.");
        return false;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return pluginManager.command(name);
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new StandInBossBar(title, color, style);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == tickThread;
    }

    /** Stops the server after the current tick. */
    @Override
    public void shutdown() {
        running = false;
    }

    /** The restart command: stops the server after the current tick, to be started again on the same folder. */
    public void restart() {
        restarting = true;
        shutdown();
    }

    /** False once the server stops (stop, shutdown or restart). */
    public boolean isRunning() {
        return running;
    }

    /** True when the server stopped to be started again (the restart command). */
    public boolean isRestarting() {
        return restarting;
    }

    // Folia's schedulers: this is a plain server, so the plug-in takes its Bukkit path and never asks for them.

    @Override
    public AsyncScheduler getAsyncScheduler() {
        throw new UnsupportedOperationException("Not a Folia server");
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        throw new UnsupportedOperationException("Not a Folia server");
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        throw new UnsupportedOperationException("Not a Folia server");
    }

    @Override
    public boolean isGlobalTickThread() {
        return isPrimaryThread();
    }

    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) {
        return isPrimaryThread();
    }

    @Override
    public boolean isOwnedByCurrentRegion(Location location) {
        return isPrimaryThread();
    }

    @Override
    public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        return isPrimaryThread();
    }
}
