// Stand-in for the Bukkit API type org.bukkit.plugin.PluginDescriptionFile: the contents of a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final String website;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> libraries;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    /** @throws InvalidDescriptionException if name, version or main is missing */
    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Object loaded = new Yaml().load(reader);
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        // Bukkit also rejects names with characters other than letters, digits, space, underscore,
        // dot and hyphen, then turns spaces into underscores; this stub keeps any name as written.
        name = required(map, "name");
        version = required(map, "version");
        // Bukkit also refuses a main class in the org.bukkit package; this stub accepts any value.
        main = required(map, "main");
        website = string(map.get("website"));
        authors = new ArrayList<>();
        if (map.get("author") != null) {
            authors.add(map.get("author").toString());
        }
        authors.addAll(strings(map.get("authors")));
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
        libraries = strings(map.get("libraries"));
        commands = sections(map.get("commands"));
        permissions = sections(map.get("permissions"));
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return value.toString();
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(v -> out.add(String.valueOf(v)));
        } else if (value != null) {
            out.add(value.toString());
        }
        return Collections.unmodifiableList(out);
    }

    private static Map<String, Map<String, Object>> sections(Object value) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((k, v) -> {
                Map<String, Object> entry = new LinkedHashMap<>();
                if (v instanceof Map<?, ?> m) {
                    m.forEach((kk, vv) -> entry.put(String.valueOf(kk), vv));
                }
                out.put(String.valueOf(k), entry);
            });
        }
        return Collections.unmodifiableMap(out);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getWebsite() {
        return website;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getLibraries() {
        return libraries;
    }

    /** Command name to its plugin.yml entries (description, usage, aliases, permission...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /**
     * Permission name to its plugin.yml entries (default, children...). Bukkit turns these into
     * Permission objects; the stand-in server reads the entries.
     */
    public Map<String, Map<String, Object>> getPermissions() {
        return permissions;
    }
}
