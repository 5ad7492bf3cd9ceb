package com.zennotor.clearlag;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * loadMessages must run before any getter. Until then messagesConfig and prefix are null.
 */
public class LangManager {

    private static FileConfiguration messagesConfig;
    private static File messagesFile;
    private static String prefix;

    /**
     * Lädt die messages.yml Datei in den Speicher.
     * @param plugin Die Hauptinstanz des Plugins.
     */
    public static void loadMessages(ClearLag plugin) {
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        
        // Erstellt die Datei, falls sie nicht existiert
        if (!messagesFile.exists()) {
            // With replace=false, an existing file is never overwritten, so admin edits survive.
            plugin.saveResource("messages.yml", false);
        }

        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        
        // Lädt die Standard-Nachrichten aus der JAR als Fallback
        try (InputStream defConfigStream = plugin.getResource("messages.yml")) {
            if (defConfigStream != null) {
                YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defConfigStream, StandardCharsets.UTF_8));
                // The bundled file serves as the defaults. copyDefaults plus save writes any keys
                // missing from the user's file back to disk, without touching values already
                // there.
                messagesConfig.setDefaults(defConfig);
                messagesConfig.options().copyDefaults(true);
                // Speichert die Datei, um neue Keys hinzuzufügen
                messagesConfig.save(messagesFile);
            }
        } catch (Exception e) {
            // On failure the user file is still loaded, just without defaults. A missing key then
            // shows as "Missing message".
            plugin.getLogger().severe("Could not load default messages.yml: " + e.getMessage());
        }

        // Setzt den Prefix
        prefix = translate(messagesConfig.getString("prefix", "&e[ClearLag] &r"));
    }

    /**
     * Holt einen formatierten String aus der messages.yml.
     * Ersetzt Farbcodes und lässt Platzhalter ({key}) durch übergebene Werte ersetzen.
     *
     * @param key Der Pfad zur Nachricht (z.B. "cleanup.starting")
     * @param replacements Optionale Paare von (Platzhalter, Wert)
     * @return Der formatierte String
     */
    public static String get(String key, String... replacements) {
        String message = messagesConfig.getString(key);
        if (message == null) {
            // A missing key returns a visible red marker instead of null, so callers can send the
            // result directly.
            return ChatColor.RED + "Missing message: " + key;
        }

        // Ersetzt %prefix%
        message = message.replace("%prefix%", prefix);

        // Ersetzt benutzerdefinierte Platzhalter
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace(replacements[i], replacements[i + 1]);
            }
        }

        // Colour codes are translated last, so '&' codes inside replacement values are converted
        // too.
        return translate(message);
    }

    /**
     * Holt eine formatierte Liste von Strings.
     *
     * @param key Der Pfad zur Liste
     * @param replacements Optionale Paare von (Platzhalter, Wert)
     * @return Eine Liste von formatierten Strings
     */
    public static List<String> getList(String key, String... replacements) {
        // A missing key or a non-list value yields an empty list, never null.
        if (!messagesConfig.isList(key)) {
            return new ArrayList<>();
        }

        List<String> originalList = messagesConfig.getStringList(key);
        List<String> processedList = new ArrayList<>();

        for (String line : originalList) {
            line = line.replace("%prefix%", prefix);
            for (int i = 0; i < replacements.length; i += 2) {
                if (i + 1 < replacements.length) {
                    line = line.replace(replacements[i], replacements[i + 1]);
                }
            }
            processedList.add(translate(line));
        }

        return processedList;
    }

    /**
     * Holt eine Nachricht mit Prefix davor.
     *
     * @param key Der Pfad zur Nachricht
     * @param replacements Optionale Paare von (Platzhalter, Wert)
     * @return Der formatierte String mit Prefix
     */
    public static String getWithPrefix(String key, String... replacements) {
        // The prefix is joined with a space. An empty prefix adds nothing.
        if (prefix != null && !prefix.isEmpty()) {
            return prefix + " " + get(key, replacements);
        }
        return get(key, replacements);
    }

    /**
     * Übersetzt Farbcodes (&) in ChatColor-Farben (§)
     */
    static String translate(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
