// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: a boss bar. Each
// viewer receives (printed and kept) the bar when it is shown, each change of title, progress or colour, and its
// removal.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class StandInBossBar implements BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final BarStyle style;
    private String title;
    private BarColor color;
    private double progress = 1.0;

    StandInBossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    /**
     * Each viewer gets this text line through StandInPlayer.receive, whereas a real server sends
     * the bar to the client as packets. The title's colour codes are stripped, and progress is
     * rounded to a whole percent, so progress 0.25 shows as 25%.
     */
    private String describe() {
        return String.format(Locale.ROOT, "[bossbar] %s %.0f%% %s %s", ChatColor.stripColor(title), progress * 100,
                color, style);
    }

    private void show() {
        for (Player player : players) {
            StandInPlayer.of(player).receive(describe());
        }
    }

    @Override
    public void setTitle(String title) {
        if (!title.equals(this.title)) {
            this.title = title;
            show();
        }
    }

    @Override
    public BarColor getColor() {
        return color;
    }

    @Override
    public void setColor(BarColor color) {
        if (color != this.color) {
            this.color = color;
            show();
        }
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        if (progress != this.progress) {
            this.progress = progress;
            show();
        }
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            StandInPlayer.of(player).receive(describe());
        }
    }

    @Override
    public void removePlayer(Player player) {
        if (players.remove(player)) {
            StandInPlayer.of(player).receive("[bossbar removed] " + ChatColor.stripColor(title));
        }
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    @Override
    public void removeAll() {
        for (Player player : getPlayers()) {
            removePlayer(player);
        }
    }
}
