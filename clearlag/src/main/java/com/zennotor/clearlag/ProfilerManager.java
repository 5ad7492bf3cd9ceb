package com.zennotor.clearlag;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Starts a spark profile through the console and watches the root Log4j logger for the report
 * link, then sends that link to holders of clearlag.profile and to the console.
 */
public class ProfilerManager {
    
    private final ClearLag plugin;
    private volatile boolean isRunning = false;
    private BukkitTask timeout;
    
    private final String PROF_START_CMD = "spark profiler start --timeout 60";
    // Matches spark and timings report links printed to the console
    private final Pattern LINK_PATTERN = Pattern.compile("https://(spark\\.lucko\\.me|timings\\.pl3x\\.net|timings\\.aikar\\.co)/[a-zA-Z0-9]+");

    public ProfilerManager(ClearLag plugin) {
        this.plugin = plugin;
        setupLogFilter();
    }

    public void startProfiler(Player requester) {
        CommandSender sender = (requester != null) ? requester : Bukkit.getConsoleSender();

        if (!plugin.getConfig().getBoolean("profiler.enabled", true)) {
            sender.sendMessage(LangManager.getWithPrefix("profiler.disabled"));
            return;
        }

        if (isRunning) {
            sender.sendMessage(LangManager.getWithPrefix("profiler.already-running"));
            return;
        }

        if (Bukkit.getPluginManager().getPlugin("spark") == null) {
            sender.sendMessage(LangManager.getWithPrefix("profiler.spark-missing"));
            return;
        }

        // Must be set before dispatching, because the log filter ignores every event while this is
        // false. Any matching link logged during the run is taken as the result, whatever printed
        // it.
        isRunning = true;
        ConsoleCommandSender console = Bukkit.getConsoleSender(); // Use console to dispatch

        sender.sendMessage(LangManager.getWithPrefix("profiler.started"));

        // Start Spark
        Bukkit.dispatchCommand(console, PROF_START_CMD);

        // Safety timeout (70 s); an earlier run's timeout is cancelled so it cannot end this run
        if (timeout != null) timeout.cancel();
        timeout = new BukkitRunnable() {
            @Override
            public void run() {
                // Clears the flag even if no link is ever logged. 1400 ticks is 70 s at 20 ticks
                // per second, 10 s past spark's 60 s timeout.
                isRunning = false;
            }
        }.runTaskLater(plugin, 1400L);
    }

    private void setupLogFilter() {
        // We hook into Log4j to listen to the server console
        Logger coreLogger = (Logger) LogManager.getRootLogger();
        coreLogger.addFilter(new AbstractFilter() {
            @Override
            public Result filter(LogEvent event) {
                // The filter sees every log event on the root logger, so it returns early while
                // idle. NEUTRAL passes the event on unchanged.
                if (!isRunning) return Result.NEUTRAL;

                String message = event.getMessage().getFormattedMessage();
                
                // Check if message contains the link
                Matcher matcher = LINK_PATTERN.matcher(message);
                if (matcher.find()) {
                    String url = matcher.group();
                    handleProfileResult(url);
                    // We do not block the log, the link stays visible in the console
                }
                return Result.NEUTRAL;
            }
        });
    }

    private void handleProfileResult(String url) {
        // Cleared before the broadcast is queued, so a second link logged before it runs is not
        // broadcast again.
        isRunning = false; // Reset state immediately
        
        // Execute broadcast synchronously on main thread
        new BukkitRunnable() {
            @Override
            public void run() {
                // This runs in a scheduled task because the filter runs on whichever thread did
                // the logging.
                String message = LangManager.getWithPrefix("profiler.finished", "{url}", url);
                
                // Send to Permission-Holders
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.hasPermission("clearlag.profile")) {
                        p.sendMessage(message);
                    }
                }
                
                // Send to Console
                Bukkit.getConsoleSender().sendMessage(message);
            }
        }.runTask(plugin);
    }
}
