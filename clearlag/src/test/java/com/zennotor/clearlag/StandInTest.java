package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.HttpsStandIn;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Base of the plug-in's tests: runs the stand-in server in a temporary folder with the plug-in loaded from
 * target/classes, as a server owner runs it, and stops it after each test.
 */
public abstract class StandInTest {
    @TempDir
    protected File dir;
    protected StandInServer server;
    /** Stand-in plug-ins to load with the next start (spark, PlaceholderAPI, WorldGuard, ProtocolLib, or any name). */
    protected final Set<String> with = new LinkedHashSet<>();
    /** The server's log lines since the test began, as "LEVEL message" (plus the exception, if any). */
    protected final List<String> log = new CopyOnWriteArrayList<>();
    /** The local HTTPS stand-in (webhook and release API) when the test started one. */
    protected HttpsStandIn https;

    private final Handler recorder = new Handler() {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            log.add(record.getLevel() + " " + formatter.formatMessage(record)
                    + (record.getThrown() == null ? "" : " " + record.getThrown()));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /** The plug-in's data folder, plugins/ClearLag. */
    protected File dataFolder() {
        return new File(dir, "plugins/ClearLag");
    }

    /**
     * Starts the server. Overrides are config.yml keys and values ("auto-clear.interval-seconds", 5, ...),
     * written into the data folder's config.yml (the bundled one when there is none yet) before the start.
     */
    protected void start(Object... overrides) throws IOException {
        if (overrides.length > 0) {
            File config = new File(dataFolder(), "config.yml");
            if (!config.exists()) {
                dataFolder().mkdirs();
                Files.copy(new File("target/classes/config.yml").toPath(), config.toPath());
            }
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
            for (int i = 0; i < overrides.length; i += 2) {
                yaml.set((String) overrides[i], overrides[i + 1]);
            }
            yaml.save(config);
        }
        StandInServer.LOGGER.removeHandler(recorder);
        StandInServer.LOGGER.addHandler(recorder);
        server = StandInServer.start(dir, with, new File("target/classes"));
    }

    /** Stops the server and starts it again on the same folder, with these config.yml overrides. */
    protected void restart(Object... overrides) throws IOException {
        server.stop();
        start(overrides);
    }

    @AfterEach
    protected void stopServer() {
        if (server != null) {
            server.stop();
        }
        if (https != null) {
            https.stop();
        }
        StandInServer.LOGGER.removeHandler(recorder);
    }

    /** Runs a console line; returns what the console received meanwhile (colours stripped). */
    protected List<String> console(String line) {
        return server.console(line);
    }

    /** A player joins at the spawn of "world"; its messages() are what it receives. */
    protected StandInPlayer player(String name, boolean op, String... permissions) {
        return server.addPlayer(name, op, List.of(permissions), null);
    }

    /** Spawns count entities in "world" (reason NATURAL), firing the spawn events; returns those added. */
    protected List<Entity> spawn(EntityType type, double x, double y, double z, int count) {
        return server.spawn(type, new Location(server.getWorld("world"), x, y, z), count, SpawnReason.NATURAL);
    }

    /** A place in the named world. */
    protected Location at(String world, double x, double y, double z) {
        return new Location(server.getWorld(world), x, y, z);
    }

    /** The entities left in all worlds but players, sorted: "ZOMBIE", items as "ITEM(STONE)". */
    protected List<String> left() {
        return sync(() -> server.getWorlds().stream().flatMap(world -> world.getEntities().stream())
                .filter(entity -> !(entity instanceof Player))
                .map(entity -> entity instanceof Item item ? "ITEM(" + item.getItemStack().getType() + ")"
                        : entity.getType().name())
                .sorted().collect(Collectors.toList()));
    }

    /** Sets config.yml keys in the data folder of the running server (for a following `cl reload`). */
    protected void editConfig(Object... keyValues) throws IOException {
        File config = new File(dataFolder(), "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        for (int i = 0; i < keyValues.length; i += 2) {
            yaml.set((String) keyValues[i], keyValues[i + 1]);
        }
        yaml.save(config);
    }

    protected void waitTicks(int ticks) {
        server.waitTicks(ticks);
    }

    /** Waits tick by tick until the condition holds, at most maxTicks; returns whether it holds. */
    protected boolean waitUntil(BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) {
            server.waitTicks(1);
        }
        return condition.getAsBoolean();
    }

    /** Runs the task on the tick thread and returns its result. */
    protected <T> T sync(Callable<T> task) {
        return server.sync(task);
    }

    /**
     * Starts the HTTPS stand-in on the port (0: a free one) answering the release API with the versions file,
     * and makes its certificate this JVM's trust store (before its first HTTPS connection). Port 443 may be
     * held for a moment by another build's test: it is tried for up to 10 s.
     */
    protected HttpsStandIn startHttps(int port, File versions) throws Exception {
        for (int tries = 0; https == null; tries++) {
            try {
                https = HttpsStandIn.start(dir, port, versions);
            } catch (BindException e) {
                if (tries == 40) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
        System.setProperty("javax.net.ssl.trustStore", new File(dir, HttpsStandIn.KEYSTORE_NAME).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", HttpsStandIn.PASSWORD);
        return https;
    }

    /** Checks the condition on the tick thread once a tick, for at most maxTicks ticks; true once it holds. */
    protected boolean waitFor(int maxTicks, Callable<Boolean> condition) {
        return waitUntil(() -> sync(condition), maxTicks);
    }

    /** Runs a console line and checks the lines the console received. */
    protected void assertConsole(String line, String... expected) {
        assertEquals(List.of(expected), console(line), line);
    }
}
