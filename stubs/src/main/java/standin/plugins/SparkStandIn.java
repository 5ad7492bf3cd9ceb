// Stand-in for the spark profiler plug-in, written for this project: the console command
// `spark profiler start [--timeout <seconds>]` / `spark profiler stop`. It counts the ticks it sees while it runs
// and, when the run ends, logs through log4j a report line with a link of the form https://spark.lucko.me/<id>
// (a random id; nothing is uploaded anywhere).
package standin.plugins;

import java.security.SecureRandom;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class SparkStandIn extends JavaPlugin implements CommandExecutor {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Logger LOG = LogManager.getLogger("spark");
    private static final SecureRandom RANDOM = new SecureRandom();

    private BukkitTask sampler;
    private long startNanos;
    private long timeoutNanos;
    private long ticks;

    @Override
    public void onEnable() {
        getCommand("spark").setExecutor(this);
    }

    @Override
    public void onDisable() {
        // A run still going when the server stops ends without a report.
        sampler = null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 2 || !args[0].equalsIgnoreCase("profiler")) {
            return false;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "start":
                int timeout = -1;
                for (int i = 2; i < args.length - 1; i++) {
                    if (args[i].equalsIgnoreCase("--timeout")) {
                        try {
                            timeout = Integer.parseInt(args[i + 1]);
                        } catch (NumberFormatException e) {
                            sender.sendMessage("[spark] Not a number of seconds: " + args[i + 1]);
                            return true;
                        }
                    }
                }
                start(sender, timeout);
                return true;
            case "stop":
                if (!finish()) {
                    sender.sendMessage("[spark] The profiler is not running.");
                }
                return true;
            default:
                return false;
        }
    }

    private synchronized void start(CommandSender sender, int timeoutSeconds) {
        if (sampler != null) {
            sender.sendMessage("[spark] The profiler is already running.");
            return;
        }
        startNanos = System.nanoTime();
        timeoutNanos = timeoutSeconds > 0 ? timeoutSeconds * 1_000_000_000L : -1;
        ticks = 0;
        // Runs once a tick on the server's tick thread: counts the tick and ends the run at the timeout.
        sampler = getServer().getScheduler().runTaskTimer(this, this::sample, 1L, 1L);
        sender.sendMessage("[spark] Profiler started"
                + (timeoutSeconds > 0 ? ", it stops by itself after " + timeoutSeconds + " s." : "; stop it with /spark profiler stop."));
    }

    private synchronized void sample() {
        if (sampler == null) {
            return;
        }
        ticks++;
        if (timeoutNanos > 0 && System.nanoTime() - startNanos >= timeoutNanos) {
            finish();
        }
    }

    /** Ends the run and logs its report link; false when no run was going. */
    private synchronized boolean finish() {
        if (sampler == null) {
            return false;
        }
        sampler.cancel();
        sampler = null;
        double seconds = (System.nanoTime() - startNanos) / 1e9;
        double tps = seconds > 0 ? Math.min(20.0, ticks / seconds) : 0.0;
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        LOG.info(String.format(Locale.ROOT, "[spark] Profiler stopped: %d ticks in %.1f s (%.2f TPS). Report: %s",
                ticks, seconds, tps, "https://spark.lucko.me/" + id));
        return true;
    }
}
