// Stand-in for the Bukkit API type org.bukkit.configuration.file.YamlConfigurationOptions: copyDefaults and the file
// header.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private boolean copyDefaults;
    private String header;

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** While on, defaults count as values of the configuration, so save() writes them too. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
