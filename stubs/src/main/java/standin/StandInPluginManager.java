// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: the plug-in manager.
// Loads plug-ins from plugin.yml (jars, exploded folders, and the stand-in plug-ins' descriptors), registers their
// commands and permissions, enables them in depend/softdepend order, disables them in reverse, and passes events on.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    /** Declared permission name to its plugin.yml entry (default, children). */
    private final Map<String, Map<String, Object>> permissions = new HashMap<>();
    /** The class loaders of the loaded plug-in jars and folders. */
    private final List<PluginLoader> loaders = new ArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /**
     * Loads the stand-in plug-ins by name: those with a descriptor standin/plugins/<name>.yml on the class path,
     * and an empty plug-in of that name for any other.
     */
    void loadStandIns(Set<String> names) throws Exception {
        ClassLoader loader = StandInServer.class.getClassLoader();
        for (String name : names) {
            PluginDescriptionFile description;
            try (InputStream in = loader.getResourceAsStream("standin/plugins/" + name + ".yml")) {
                description = in != null ? new PluginDescriptionFile(in) : new PluginDescriptionFile(
                        new StringReader("name: " + name + "\nversion: 1.0-standin\nmain: " + EmptyPlugin.class.getName()));
            }
            register(description, loader);
        }
    }

    /** Loads a plug-in jar, an exploded plug-in folder (with plugin.yml) or each jar of a plugins folder. */
    void load(File file) throws Exception {
        if (file.isDirectory() && !new File(file, "plugin.yml").exists()) {
            File[] jars = file.listFiles((d, n) -> n.endsWith(".jar"));
            if (jars != null) {
                for (File jar : jars) {
                    load(jar);
                }
            }
            return;
        }
        PluginLoader loader = new PluginLoader(file.toURI().toURL());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new InvalidDescriptionException("No plugin.yml in " + file);
        }
        PluginDescriptionFile description;
        try (InputStream in = descriptor.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        checkLibraries(description);
        register(description, loader);
        loaders.add(loader);
    }

    /**
     * Parent-first, as a server's plug-in loader: the server's classes come from the server, then the jar's own,
     * then those of the other loaded plug-ins.
     */
    private final class PluginLoader extends URLClassLoader {
        PluginLoader(URL url) {
            super(new URL[] {url}, StandInServer.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return own(name);
            } catch (ClassNotFoundException e) {
                for (PluginLoader other : loaders) {
                    if (other != this) {
                        try {
                            return other.own(name);
                        } catch (ClassNotFoundException ignored) {
                            // Not in that plug-in either.
                        }
                    }
                }
                throw e;
            }
        }

        /** A class of this jar alone. */
        Class<?> own(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    /** A real server downloads plugin.yml libraries; here they must already be on the server's class path. */
    private void checkLibraries(PluginDescriptionFile description) {
        for (String library : description.getLibraries()) {
            String[] gav = library.split(":");
            String pom = gav.length < 2 ? null : "META-INF/maven/" + gav[0] + "/" + gav[1] + "/pom.properties";
            if (pom != null && StandInServer.class.getClassLoader().getResource(pom) != null) {
                StandInServer.LOGGER.info("[" + description.getName() + "] Library " + library
                        + " is on the server class path");
            } else {
                StandInServer.LOGGER.warning("[" + description.getName() + "] Library " + library
                        + " is not on the server class path");
            }
        }
    }

    private void register(PluginDescriptionFile description, ClassLoader loader) throws Exception {
        if (plugins.containsKey(description.getName())) {
            throw new IllegalStateException("Ambiguous plugin name " + description.getName());
        }
        Class<?> main = Class.forName(description.getMain(), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(server.getDirectory(), "plugins/" + description.getName()), loader);
        plugins.put(description.getName(), plugin);
        String prefix = description.getName().toLowerCase(Locale.ROOT) + ":";
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Object usage = entry.getValue().get("usage");
            command.setUsage(usage == null ? null : usage.toString());
            List<String> labels = new ArrayList<>(List.of(entry.getKey()));
            if (entry.getValue().get("aliases") instanceof List<?> aliases) {
                aliases.forEach(a -> labels.add(a.toString()));
            } else if (entry.getValue().get("aliases") != null) {
                labels.add(entry.getValue().get("aliases").toString());
            }
            command.setAliases(labels.subList(1, labels.size()));
            for (String label : labels) {
                commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
                commands.putIfAbsent(prefix + label.toLowerCase(Locale.ROOT), command);
            }
        }
        description.getPermissions().forEach((name, entry) -> permissions.putIfAbsent(name.toLowerCase(Locale.ROOT), entry));
        plugin.getLogger().info("Loading " + plugin);
        plugin.onLoad();
    }

    /** Enables the plug-ins, each after the loaded plug-ins it depends or softdepends on. */
    void enableAll() {
        List<JavaPlugin> order = new ArrayList<>();
        Set<String> done = new LinkedHashSet<>();
        while (order.size() < plugins.size()) {
            boolean progress = false;
            for (JavaPlugin plugin : plugins.values()) {
                if (!done.contains(plugin.getName()) && Stream.concat(plugin.getDescription()
                        .getDepend().stream(), plugin.getDescription().getSoftDepend().stream())
                        .allMatch(d -> done.contains(d) || !plugins.containsKey(d))) {
                    order.add(plugin);
                    done.add(plugin.getName());
                    progress = true;
                }
            }
            if (!progress) {
                // A dependency cycle: the rest in load order.
                plugins.values().stream().filter(p -> !done.contains(p.getName())).forEach(p -> {
                    order.add(p);
                    done.add(p.getName());
                });
            }
        }
        for (JavaPlugin plugin : order) {
            plugin.getLogger().info("Enabling " + plugin);
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                StandInServer.LOGGER.log(Level.SEVERE, "Error occurred while enabling " + plugin
                        + " (Is it up to date?)", t);
                disable(plugin);
            }
        }
    }

    /** Disables the plug-ins in reverse load order. */
    void disableAll() {
        List<JavaPlugin> list = new ArrayList<>(plugins.values());
        Collections.reverse(list);
        for (JavaPlugin plugin : list) {
            disable(plugin);
        }
    }

    /** onDisable, then, as Bukkit does, cancels the plug-in's tasks and unregisters its listeners. */
    public void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin);
            try {
                plugin.setEnabled(false);
            } catch (Throwable t) {
                StandInServer.LOGGER.log(Level.SEVERE, "Error occurred while disabling " + plugin, t);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** The command registered under the label or alias (also as plugin:label), or null. */
    public PluginCommand command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    /** Every label commands are registered under. */
    public Set<String> commandLabels() {
        return new LinkedHashSet<>(commands.keySet());
    }

    /**
     * Whether a player with this op state and these explicit grants has the permission: plugin.yml defaults
     * first, then the grants, each with its children; an undeclared permission is op-only.
     */
    boolean hasPermission(boolean op, Set<String> grants, String name) {
        Map<String, Boolean> effective = new HashMap<>();
        permissions.forEach((perm, entry) -> {
            if (appliesByDefault(entry.get("default"), op)) {
                set(effective, perm, true, 0);
            }
        });
        for (String grant : grants) {
            set(effective, grant.toLowerCase(Locale.ROOT), true, 0);
        }
        Boolean value = effective.get(name.toLowerCase(Locale.ROOT));
        return value != null ? value : !permissions.containsKey(name.toLowerCase(Locale.ROOT)) && op;
    }

    private void set(Map<String, Boolean> effective, String perm, boolean value, int depth) {
        effective.put(perm, value);
        Map<String, Object> entry = permissions.get(perm);
        if (entry != null && entry.get("children") instanceof Map<?, ?> children && depth < 16) {
            // A child's value is inverted under a parent set to false, as in Bukkit.
            children.forEach((child, childValue) -> set(effective, child.toString().toLowerCase(Locale.ROOT),
                    Boolean.parseBoolean(String.valueOf(childValue)) == value, depth + 1));
        }
    }

    private static boolean appliesByDefault(Object value, boolean op) {
        String text = value == null ? "op" : value.toString().toLowerCase(Locale.ROOT);
        return switch (text) {
            case "true" -> true;
            case "false" -> false;
            case "!op", "notop", "not op", "!operator", "notoperator", "!admin", "notadmin" -> !op;
            default -> op;
        };
    }

    // ---- org.bukkit.plugin.PluginManager ----

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        HandlerList.registerEvents(listener, plugin);
    }

    @Override
    public void callEvent(Event event) {
        HandlerList.callEvent(event);
    }
}
