package com.zennotor.clearlag;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Watches the server log for the report link that the profiler prints, then announces it to
 * permitted players and the console.
 */
public class ProfilerManager {

    private final ClearLag plugin;
    private boolean isRunning = false;
    /**
     * A 60-second run. The fallback timer below is set 10 s longer, to give the link time to
     * appear.
     */
    private final String PROF_START_CMD = "spark profiler start --timeout 60";
    
    private final Pattern LINK_PATTERN = Pattern.compile("https://(spark\\.lucko\\.me|timings\\.pl3x\\.net|timings\\.aikar\\.co)/[a-zA-Z0-9]+");

    public ProfilerManager(ClearLag plugin) {
        this.plugin = plugin;
        setupLogFilter();
    }

    /**
     * Startet den Profiler und überwacht die Ausgabe.
     */
    public void startProfiler(Player requester) {

        // The config flag defaults to true when absent. A null requester (console or API caller)
        // gets no feedback on any refusal.
        if(!plugin.getConfig().getBoolean("profiler.enabled", true)){
            if(requester != null) requester.sendMessage(ChatColor.RED + "Profiler is disabled in config.yml.");
            return;
        }

        if (isRunning) {
            if (requester != null) {
                requester.sendMessage(LangManager.getWithPrefix("profiler.already-running"));
            }
            return;
        }
        
        if (Bukkit.getPluginManager().getPlugin("spark") == null) {
            if (requester != null) {
                requester.sendMessage(ChatColor.RED + "Spark plugin is missing! Please install Spark to use this feature.");
            }
            return;
        }

        // The flag is set before dispatching, so the log filter is already listening when the
        // profiler output appears.
        isRunning = true;
        ConsoleCommandSender console = Bukkit.getConsoleSender();
        
        // Status senden
        String msg = LangManager.getWithPrefix("profiler.started");
        if (requester != null) requester.sendMessage(msg);
        Bukkit.dispatchCommand(console, PROF_START_CMD);

        // Notfall-Timer: Setzt nach 1400 Ticks (70s) den Status zurück, falls kein Link kommt
        new BukkitRunnable() {
            @Override
            public void run() {
                isRunning = false;
            }
        }.runTaskLater(plugin, 1400L);
    }

    /**
     * Der Filter fängt Logs ab.
     */
    private void setupLogFilter() {
        // Wir nutzen org.apache.logging.log4j.core.Logger, da wir Filter hinzufügen wollen
        Logger coreLogger = (Logger) LogManager.getRootLogger();

        // The filter is attached to the root logger, so it sees every log line. It always returns
        // NEUTRAL, so it never hides or alters output, only observes it.
        coreLogger.addFilter(new AbstractFilter() {
            @Override
            public Result filter(LogEvent event) {
                // Nur prüfen, wenn wir auch warten
                if (!isRunning) return Result.NEUTRAL;

                // Die eigentliche Logzeile holen
                String message = event.getMessage().getFormattedMessage();
                
                // Regex Check
                Matcher matcher = LINK_PATTERN.matcher(message);
                // Only the first link in a line is used.
                if (matcher.find()) {
                    // Link gefunden!
                    String url = matcher.group();
                    
                    // Verarbeitung auslösen
                    handleProfileResult(url);
                }

                return Result.NEUTRAL;
            }
        });
    }

    /**
     * This can be called from a logging thread. Messages and player iteration are therefore
     * scheduled back onto the main thread with runTask.
     */
    private void handleProfileResult(String url) {
        // Flag sofort zurücksetzen, damit wir danach wieder starten können
        isRunning = false;

        // Wir müssen zurück auf den Main-Thread für Server-Kommandos/Nachrichten
        new BukkitRunnable() {
            @Override
            public void run() {
                // Den Link in die Nachricht einsetzen
                String message = LangManager.getWithPrefix("profiler.finished", "{url}", url);

                for(Player p : Bukkit.getOnlinePlayers()) {
                    if (p.hasPermission("clearlag.profile")) {
                        p.sendMessage(message);
                    }
                }
                
                Bukkit.getConsoleSender().sendMessage(message);
            }
        }.runTask(plugin);
    }
}
