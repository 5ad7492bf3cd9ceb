// Stand-in for the Bukkit API type org.bukkit.configuration.file.YamlConfiguration: a FileConfiguration in YAML, on
// SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setWidth(Integer.MAX_VALUE);
        Map<String, Object> values = plain(this);
        String dump = values.isEmpty() ? "" : new Yaml(dumper).dump(values);
        StringBuilder out = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        return out.append(dump).toString();
    }

    /** The section's values (defaults included while copyDefaults is on) with sections turned into maps. */
    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            Object value = e.getValue();
            out.put(e.getKey(), value instanceof ConfigurationSection sub ? plain(sub) : value);
        }
        return out;
    }

    /** Replaces the contents with the YAML text; mappings become sections. */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml(new LoaderOptions()).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        if (loaded != null) {
            ((Map<?, ?>) loaded).forEach((k, v) -> set(String.valueOf(k), v));
        }
    }

    /** Loads the file; a missing or broken file gives an empty configuration (the error is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
            // an absent file is an empty configuration
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    /** Loads from the reader; broken text gives an empty configuration (the error is logged). */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
