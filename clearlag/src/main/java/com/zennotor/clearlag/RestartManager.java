package com.zennotor.clearlag;

import com.zennotor.clearlag.scheduler.PlatformScheduler;
import com.zennotor.clearlag.scheduler.ScheduledTask;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Auto-Restart: Countdown broadcasts (chat, title, action bar, boss bar), scheduled
 * manual restarts, automatic restarts on a fixed daily time or an interval.
 *
 * With the method STOP the server stops on the countdown end; RESTART and COMMAND
 * dispatch other console commands instead.
 *
 * Everything is measured in wall-clock time, so the daily time means real local time
 * regardless of TPS.
 */
public class RestartManager implements Listener {

    /** How the server actually gets stopped once the countdown is over. */
    public enum Method { STOP, RESTART, COMMAND }

    /** Accepts "5m", "120s", "1h30m", "90" (plain numbers read as seconds). */
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+)\\s*([hms]?)", Pattern.CASE_INSENSITIVE);
    /**
     * Also used by describe() for today/tomorrow times.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    private final ClearLag plugin;
    /**
     * Construction time serves as both the uptime base and the anchor of the interval schedule.
     */
    private final long startedAtMillis = System.currentTimeMillis();

    // ---- configuration (read/refreshed by reload()) ----
    private boolean autoEnabled;
    private final List<LocalTime> dailyTimes = new ArrayList<>();
    private ZoneId zone = ZoneId.systemDefault();
    private double intervalHours;                //  0 = no interval mode
    private long minUptimeMillis;                //  0 = always allowed
    private Method method = Method.STOP;
    private String customCommand = "stop";
    /**
     * Descending order: the tick loop overwrites "shown" on each hit, so the smallest crossed
     * threshold is the one left.
     */
    private final TreeSet<Integer> countdownAt = new TreeSet<>(Collections.reverseOrder());
    private boolean showChat;
    private boolean showTitle;
    private int titleFromSeconds;
    private boolean showActionBar;
    private int actionBarFromSeconds;
    private boolean showBossBar;
    private int bossBarFromSeconds;
    private BarColor bossBarColor = BarColor.RED;
    private Sound sound;                         //  resolved once at reload
    private float soundVolume;
    private float soundPitch;
    private List<String> preRestartCommands = new ArrayList<>();
    private int preRestartCommandsAt;            //  dispatch when N seconds remain
    private int kickDelayTicks;

    // ---- runtime state ----
    private long nextAutoAt = -1;                //  epoch millis of the next automatic restart
    private long manualAt = -1;                  //  epoch millis of a scheduled manual restart
    private String manualReason = "";
    private String manualBy = "";                //  who scheduled it
    /**
     * Kept across reloads so recomputing cannot pick the cancelled instant again.
     */
    private long skippedAutoAt = -1;             //  a cancelled auto-restart that must not be picked again
    private long activeTarget = -1;              //  the restart currently being counted down towards
    /**
     * Long.MAX_VALUE means no tick has run for the current target yet; cancel() uses this to stay
     * silent.
     */
    private long lastSecondsLeft = Long.MAX_VALUE;
    private boolean preCommandsDone;
    private boolean shuttingDown;
    private ScheduledTask task;
    private BossBar bossBar;                     //  one bar for every viewer
    private long lastRunNanos;                   //  the tick throttle last let us through (ns)

    public RestartManager(ClearLag plugin) {
        this.plugin = plugin;
    }

    /** Re-reads the configuration and recomputes the automatic schedule. */
    public synchronized void reload() {
        FileConfiguration c = plugin.getConfig();

        autoEnabled = c.getBoolean("auto-restart.enabled", false);
        String zoneName = c.getString("auto-restart.timezone", "");
        // Reset first so removing the setting falls back to the server zone, and the warning names
        // that fallback.
        zone = ZoneId.systemDefault();
        if (zoneName != null && !zoneName.trim().isEmpty()) {
            try {
                zone = ZoneId.of(zoneName.trim());
            } catch (DateTimeException e) {
                // a typo must not take the restart system down with it
                plugin.getLogger().warning("auto-restart.timezone: unknown time zone '" + zoneName
                        + "' - using the server time zone (" + zone + ").");
            }
        }

        dailyTimes.clear();
        for (String raw : c.getStringList("auto-restart.times")) {
            try {
                String s = raw.trim();
                if (s.matches("\\d+")) {
                    // plain number = minutes of the day (240 = 04:00)
                    int minutes = Integer.parseInt(s);
                    // Hours wrap past midnight: 1500 gives 01:00, 0 gives 00:00. Numbers too large
                    // for an int fail to parse and are ignored.
                    dailyTimes.add(LocalTime.of((minutes / 60) % 24, minutes % 60));
                } else {
                    // Pads "4:00" to "04:00", because LocalTime.parse needs a two-digit hour.
                    dailyTimes.add(LocalTime.parse(s.length() == 4 ? "0" + s : s));
                }
            } catch (Exception e) {
                plugin.getLogger().warning("auto-restart.times: '" + raw + "' is not a time like 04:00 - ignored.");
            }
        }
        // Sorted so the first match per day in computeNextAuto is the earliest.
        Collections.sort(dailyTimes);

        intervalHours = Math.max(0.0, c.getDouble("auto-restart.interval-hours", 0.0));
        // Negative values become 0; minutes to millis, e.g. the default 30 gives 1,800,000.
        minUptimeMillis = Math.max(0L, c.getLong("auto-restart.min-uptime-minutes", 30L)) * 60_000L;

        try {
            method = Method.valueOf(c.getString("auto-restart.method", "STOP").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("auto-restart.method must be STOP, RESTART or COMMAND - using STOP.");
            method = Method.STOP;
        }
        customCommand = stripSlash(c.getString("auto-restart.command", "stop"));

        countdownAt.clear();
        List<Integer> at = c.getIntegerList("auto-restart.countdown-at");
        if (at.isEmpty()) {
            // A missing or empty list falls back to these thresholds.
            at = Arrays.asList(1800, 900, 600, 300, 120, 60, 30, 15, 10, 5, 4, 3, 2, 1);
        }
        for (Integer s : at) {
            // Zero and negative entries are dropped; duplicates collapse in the set.
            if (s != null && s > 0) {
                countdownAt.add(s);
            }
        }

        showChat = c.getBoolean("auto-restart.display.chat", true);
        showTitle = c.getBoolean("auto-restart.display.title", true);
        titleFromSeconds = c.getInt("auto-restart.display.title-from-seconds", 10);
        showActionBar = c.getBoolean("auto-restart.display.actionbar", true);
        actionBarFromSeconds = c.getInt("auto-restart.display.actionbar-from-seconds", 60);
        showBossBar = c.getBoolean("auto-restart.display.bossbar", true);
        bossBarFromSeconds = c.getInt("auto-restart.display.bossbar-from-seconds", 300);
        try {
            bossBarColor = BarColor.valueOf(
                    c.getString("auto-restart.display.bossbar-color", "RED").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            bossBarColor = BarColor.RED;
        }

        String soundName = c.getString("auto-restart.sound.name", "BLOCK_NOTE_BLOCK_PLING");
        // A null sound turns off countdown sounds in announce().
        sound = c.getBoolean("auto-restart.sound.enabled", true) ? plugin.parseSound(soundName) : null;
        soundVolume = (float) c.getDouble("auto-restart.sound.volume", 1.0);
        soundPitch = (float) c.getDouble("auto-restart.sound.pitch", 1.0);

        preRestartCommands = new ArrayList<>();
        for (String cmd : c.getStringList("auto-restart.pre-restart-commands")) {
            if (cmd != null && !cmd.trim().isEmpty()) {
                preRestartCommands.add(stripSlash(cmd));
            }
        }
        preRestartCommandsAt = Math.max(0, c.getInt("auto-restart.pre-restart-commands-at", 10));
        // At least one tick, so the kicks always get a tick before the stop.
        kickDelayTicks = Math.max(1, c.getInt("auto-restart.shutdown-delay-ticks", 40));

        // Recomputed from now on every reload.
        nextAutoAt = autoEnabled ? computeNextAuto(System.currentTimeMillis()) : -1;
        if (autoEnabled) {
            if (nextAutoAt < 0) {
                plugin.getLogger().warning("auto-restart is enabled but neither 'times' nor 'interval-hours' is set.");
            } else {
                plugin.getLogger().info("Auto-Restart enabled. Next restart: " + describe(nextAutoAt)
                        + " (method " + method + ").");
            }
        }

        // Started even when auto-restart is off; with nothing pending a tick only removes the boss
        // bar.
        ensureTask();
    }

    private static String stripSlash(String command) {
        String c = command == null ? "" : command.trim();
        return c.startsWith("/") ? c.substring(1) : c;
    }

    /** The earliest future automatic restart point, or -1 when neither times nor an interval are set. */
    private long computeNextAuto(long now) {
        // the minimum uptime moves the candidate until it is reached
        long earliestAllowed = Math.max(now, startedAtMillis + minUptimeMillis);
        long best = -1;

        if (!dailyTimes.isEmpty()) {
            ZonedDateTime from = Instant.ofEpochMilli(earliestAllowed).atZone(zone);
            // Today and tomorrow suffice: a skipped or passed time today still has a later
            // occurrence tomorrow. Candidates must lie strictly after earliestAllowed.
            for (int day = 0; day <= 1 && best < 0; day++) {
                for (LocalTime t : dailyTimes) {
                    ZonedDateTime candidate = from.toLocalDate().plusDays(day).atTime(t).atZone(zone);
                    long millis = candidate.toInstant().toEpochMilli();
                    if (millis > earliestAllowed && millis != skippedAutoAt) {
                        best = millis;
                        break;
                    }
                }
            }
        }
        if (intervalHours > 0) {
            // Hours to millis: 1.5 gives 5,400,000. Points are anchored at startup, e.g. start
            // 10:00 with 6 h gives 16:00, 22:00, ...
            long period = (long) (intervalHours * 3_600_000.0);
            long interval = startedAtMillis + period;
            while (interval <= earliestAllowed || interval == skippedAutoAt) {
                interval += period;
            }
            // The nearer of the daily and interval candidates wins.
            if (best < 0 || interval < best) {
                best = interval;
            }
        }
        return best;
    }

    /** Schedules a one-off restart - the running countdown ends at exactly this moment. */
    public synchronized void scheduleManual(long seconds, String reason, String by) {
        // At least one second ahead.
        manualAt = System.currentTimeMillis() + Math.max(1, seconds) * 1000L;
        manualReason = reason == null ? "" : reason.trim();
        manualBy = by == null ? "" : by;

        // Resetting makes the next tick treat this as a new countdown, so the thresholds start
        // over.
        resetCountdownState();                   // replaces even a running auto-countdown
        ensureTask();

        long left = secondsUntil(manualAt);
        broadcast(LangManager.getWithPrefix("restart.scheduled",
                "{time}", plugin.formatExtendedTime(left),
                "{reason}", reasonSuffix(),
                "{player}", manualBy));
        plugin.getLogger().info("Restart scheduled by " + manualBy + " in " + left + "s"
                + (manualReason.isEmpty() ? "" : " (" + manualReason + ")") + ".");
    }

    /** Cancels the pending restart. A cancelled automatic restart is skipped this cycle. */
    public synchronized boolean cancel(String by) {
        long target = currentTarget();
        // Nothing pending, or the restart is already underway.
        if (target < 0 || shuttingDown) {
            return false;
        }
        // Only the nearer target is cancelled; if both a manual and an auto restart exist, the
        // other one becomes the target on the next tick.
        if (manualAt > 0 && target == manualAt) {
            manualAt = -1;
            manualReason = "";
        } else {
            // Stored so computeNextAuto skips this exact instant, which it would otherwise return
            // again.
            skippedAutoAt = nextAutoAt;
            nextAutoAt = computeNextAuto(System.currentTimeMillis());
        }

        // Only targets a tick has already processed count as announced.
        boolean wasAnnounced = lastSecondsLeft != Long.MAX_VALUE;
        resetCountdownState();
        removeBossBar();
        if (wasAnnounced) {                      // no noise for things nobody saw
            broadcast(LangManager.getWithPrefix("restart.cancelled", "{player}", by));
        }
        plugin.getLogger().info("Pending restart cancelled by " + by + ".");
        return true;
    }

    /** Shows the current schedule. */
    public synchronized void sendStatus(CommandSender sender) {
        long target = currentTarget();
        if (target < 0) {
            sender.sendMessage(LangManager.getWithPrefix("restart.status-none"));
        } else {
            boolean manual = manualAt > 0 && target == manualAt;
            sender.sendMessage(LangManager.getWithPrefix("restart.status",
                    "{time}", plugin.formatExtendedTime(secondsUntil(target)),
                    "{at}", describe(target),
                    "{kind}", LangManager.get(manual ? "restart.kind-manual" : "restart.kind-auto"),
                    "{reason}", manual ? reasonSuffix() : ""));
        }
        // Also shows the auto restart behind a nearer manual one.
        if (autoEnabled && nextAutoAt > 0 && nextAutoAt != target) {
            sender.sendMessage(LangManager.get("restart.status-next-auto", "{at}", describe(nextAutoAt)));
        }
        sender.sendMessage(LangManager.get("restart.status-method", "{method}", method.name()));
    }

    /** Seconds until the pending restart, or -1 when none is pending. */
    public synchronized long getSecondsUntilRestart() {
        long target = currentTarget();
        return target < 0 ? -1 : secondsUntil(target);
    }

    /**
     * "90" / "5m" / "1h30m" as seconds, or a time of day like "22:30" (always the next
     * future occurrence).
     *
     * @return the accumulated seconds, or -1 when the input cannot be parsed
     */
    public long parseDelay(String input) {
        if (input == null || input.isEmpty()) {
            return -1;
        }
        String s = input.trim().toLowerCase(Locale.ROOT);

        // "9:30" and "22:30"; a time equal to or before now means tomorrow. Out-of-range times
        // like "25:00" fail to parse and give -1.
        if (s.matches("\\d{1,2}:\\d{2}")) {
            try {
                LocalTime t = LocalTime.parse(s.length() == 4 ? "0" + s : s);
                ZonedDateTime now = ZonedDateTime.now(zone);
                ZonedDateTime at = now.toLocalDate().atTime(t).atZone(zone);
                if (!at.isAfter(now)) {
                    at = at.plusDays(1);
                }
                return Math.max(1, Duration.between(now, at).getSeconds());
            } catch (Exception e) {
                return -1;
            }
        }
        // Checks the whole string first, because find() alone would skip unknown characters.
        // Spaces are allowed only between a number and its unit, so "1h 30m" is rejected.
        if (!s.matches("(\\d+\\s*[hms]?)+")) {
            return -1;
        }
        long total = 0;
        Matcher m = DURATION_PART.matcher(s);
        while (m.find()) {
            long value = Long.parseLong(m.group(1));
            String unit = m.group(2).toLowerCase(Locale.ROOT);
            // Example: "1h30m" gives 3600 + 1800 = 5400 seconds; "0" totals 0 and returns -1.
            total += unit.equals("h") ? value * 3600 : unit.equals("m") ? value * 60 : value;
        }
        return total > 0 ? total : -1;
    }

    // ==================== task ====================

    private long currentTarget() {
        long target = -1;
        if (manualAt > 0) {
            target = manualAt;
        }
        if (nextAutoAt > 0 && (target < 0 || nextAutoAt < target)) {
            // Returns -1 when neither a manual nor an automatic restart is pending.
            target = nextAutoAt;                 // the nearer restart wins
        }
        return target;
    }

    private static long secondsUntil(long target) {
        // Rounds up: 1500 ms left gives 2 s, 1 ms gives 1, anything past gives 0.
        return Math.max(0, (target - System.currentTimeMillis() + 999) / 1000);
    }

    private void resetCountdownState() {
        activeTarget = -1;
        lastSecondsLeft = Long.MAX_VALUE;
        preCommandsDone = false;
    }

    private void ensureTask() {
        if (task == null) {
            // once per second
            task = PlatformScheduler.runGlobalTimer(this::tick, 20L, 20L);
        }
    }

    /** Stops the task and removes the boss bar. */
    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        removeBossBar();
    }

    private synchronized void tick() {
        // throttle: skip the run if it comes less than 0.9 s after the last real one.
        // System.nanoTime is immune to wall-clock changes.
        long nowNanos = System.nanoTime();
        // Runs closer together than 0.9 s are dropped, so a burst of late runs does not advance
        // the countdown twice.
        if (nowNanos - lastRunNanos < 900_000_000L) {
            return;
        }
        lastRunNanos = nowNanos;
        // Once performRestart has run, no further tick does any work.
        if (shuttingDown) {
            return;
        }

        long target = currentTarget();
        if (target < 0) {
            removeBossBar();
            return;
        }

        if (target != activeTarget) {
            // a new countdown begins - announce thresholds at or below the start from here on
            activeTarget = target;
            long left = secondsUntil(target);
            lastSecondsLeft = left + 1;          // so that "left" itself counts as a threshold crossing
            preCommandsDone = false;
        }

        long left = secondsUntil(target);
        boolean manual = manualAt > 0 && target == manualAt;

        // countdown messages: the LOWEST threshold that was crossed since the last tick is the
        // one rendered, so skipped seconds do not flood the chat
        Integer shown = null;
        for (int threshold : countdownAt) {
            // A threshold counts as crossed when left <= threshold < lastSecondsLeft. Example: the
            // last tick had 31 and lag now gives 9, so 30, 15 and 10 are crossed and only 10 is
            // announced.
            if (threshold < lastSecondsLeft && threshold >= left) {
                shown = threshold;
            }
        }
        // No announcement at zero; the restart itself follows below.
        if (shown != null && left > 0) {
            announce(left, shown);
        }

        if (showActionBar && left > 0 && left <= actionBarFromSeconds) {
            String bar = LangManager.get("restart.actionbar",
                    "{time}", plugin.formatExtendedTime(left), "{seconds}", String.valueOf(left));
            for (Player p : Bukkit.getOnlinePlayers()) {
                PlatformScheduler.executeAtEntity(p, () ->
                        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(bar)));
            }
        }
        // Skipped when announce() already sent the title this tick.
        if (showTitle && left > 0 && left <= titleFromSeconds && shown == null) {
            sendTitle(left);                     // keeps the title up between announcements
        }
        updateBossBar(left);

        // Once per countdown, reset with each new target. If the countdown starts with fewer
        // seconds left than the setting, they run on the first tick. With 0 they run in the final
        // tick, just before performRestart.
        if (!preCommandsDone && left <= preRestartCommandsAt) {
            preCommandsDone = true;
            for (String cmd : preRestartCommands) {
                // Folia saves every world itself during the shutdown
                if (PlatformScheduler.isFolia() && cmd.toLowerCase(Locale.ROOT).startsWith("save-all")) {
                    plugin.getLogger().info("Pre-restart command /" + cmd
                            + " skipped - Folia saves all worlds during the shutdown itself.");
                    continue;
                }
                plugin.getLogger().info("Pre-restart command: /" + cmd);
                PlatformScheduler.dispatchConsoleCommand(cmd);
            }
        }

        // The next tick then only sees thresholds below this value.
        lastSecondsLeft = left;

        if (left <= 0) {
            if (!manual) {
                plugin.getLogger().info("Automatic restart time reached.");
            }
            performRestart();
        }
    }

    private void announce(long left, int shown) {
        String time = plugin.formatExtendedTime(left);
        if (showChat) {
            broadcast(LangManager.getWithPrefix("restart.countdown",
                    "{time}", time, "{seconds}", String.valueOf(left), "{reason}", reasonSuffix()));
        }
        if (showTitle) {
            sendTitle(left);
        }
        if (sound != null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                PlatformScheduler.executeAtEntity(p, () ->
                        p.playSound(p.getLocation(), sound, soundVolume, soundPitch));
            }
        }
        plugin.debugLog("[Restart] Countdown: " + left + "s left (threshold " + shown + ").");
    }

    private void sendTitle(long left) {
        String title = LangManager.get("restart.title",
                "{time}", plugin.formatExtendedTime(left), "{seconds}", String.valueOf(left));
        String subtitle = LangManager.get("restart.subtitle",
                "{time}", plugin.formatExtendedTime(left), "{seconds}", String.valueOf(left),
                "{reason}", manualReason);
        for (Player p : Bukkit.getOnlinePlayers()) {
            PlatformScheduler.executeAtEntity(p, () -> p.sendTitle(title, subtitle, 0, 30, 10));
        }
    }

    private void updateBossBar(long left) {
        if (showBossBar && left > 0 && left <= bossBarFromSeconds) {
            String title = LangManager.get("restart.bossbar",
                    "{time}", plugin.formatExtendedTime(left), "{seconds}", String.valueOf(left));
            if (bossBar == null) {
                bossBar = Bukkit.createBossBar(title, bossBarColor, BarStyle.SOLID);
            } else {
                bossBar.setTitle(title);
            }
            // Fraction of the display window left: 150 of 300 s gives 0.5. The Math.max(1, ...)
            // guards the division.
            bossBar.setProgress(Math.max(0.0, Math.min(1.0, (double) left / Math.max(1, bossBarFromSeconds))));
            for (Player p : Bukkit.getOnlinePlayers()) {
                // The contains check avoids re-adding every viewer each second.
                if (!bossBar.getPlayers().contains(p)) {
                    bossBar.addPlayer(p);        // players who joined mid-countdown see the bar immediately
                }
            }
        } else {
            removeBossBar();
        }
    }

    private void removeBossBar() {
        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }
    }

    private String reasonSuffix() {
        return manualReason.isEmpty() ? "" : LangManager.get("restart.reason-format", "{reason}", manualReason);
    }

    private void broadcast(String message) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(message);
        }
        Bukkit.getConsoleSender().sendMessage(message);
    }

    /**
     * Performs the restart right now: kick all players with the configured reason, then -
     * after a short delay, so the kicks are processed - stop the server or dispatch the
     * configured command.
     */
    public synchronized void performRestart() {
        if (shuttingDown) {
            return;
        }
        // Never reset afterwards, so cancel() and later ticks have no effect from here on.
        shuttingDown = true;                     // freezes the countdown from here on
        removeBossBar();

        String reason = manualReason;
        String kickMessage = LangManager.get("restart.kick", "{reason}", reason);

        plugin.getLogger().info("Restarting the server now (method " + method + ").");
        plugin.writeToLog("Server restart (" + method + ")" + (reason.isEmpty() ? "" : ": " + reason));

        for (Player p : Bukkit.getOnlinePlayers()) {
            // Each kick goes through the scheduler for that player's own context.
            PlatformScheduler.executeAtEntity(p, () -> p.kickPlayer(kickMessage));
        }

        // give the server some ticks to process the kicks before everything is stopped
        PlatformScheduler.runGlobalLater(() -> {
            switch (method) {
                case RESTART -> PlatformScheduler.dispatchConsoleCommand("restart");
                case COMMAND -> PlatformScheduler.dispatchConsoleCommand(
                        customCommand.isEmpty() ? "stop" : customCommand);
                // Also covers STOP.
                default -> Bukkit.shutdown();
            }
        }, kickDelayTicks);
    }

    /** Today's or tomorrow's time via the language file, otherwise "dd.MM. HH:mm". */
    private String describe(long epochMillis) {
        ZonedDateTime at = Instant.ofEpochMilli(epochMillis).atZone(zone);
        ZonedDateTime now = ZonedDateTime.now(zone);
        String clock = at.format(CLOCK);
        if (at.toLocalDate().equals(now.toLocalDate())) {
            return LangManager.get("restart.today", "{time}", clock);
        }
        if (at.toLocalDate().equals(now.toLocalDate().plusDays(1))) {
            return LangManager.get("restart.tomorrow", "{time}", clock);
        }
        // Times beyond tomorrow fall back to day, month and clock.
        return at.format(DateTimeFormatter.ofPattern("dd.MM. HH:mm"));
    }

    // players who join mid-countdown must see the boss bar too
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The bar is checked again inside the task because it may be removed before the task runs.
        if (bossBar != null) {
            Player p = event.getPlayer();
            PlatformScheduler.runGlobal(() -> {
                if (bossBar != null && p.isOnline()) {
                    bossBar.addPlayer(p);
                }
            });
        }
    }
}
