// Stand-in for the Bukkit API type org.bukkit.boss.BossBar: only the members this plug-in calls.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

public interface BossBar {
    void setTitle(String title);

    BarColor getColor();

    void setColor(BarColor color);

    void setProgress(double progress);

    void addPlayer(Player player);

    void removePlayer(Player player);

    List<Player> getPlayers();

    void removeAll();
}
