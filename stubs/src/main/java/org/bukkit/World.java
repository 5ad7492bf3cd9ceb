// Stand-in for the Bukkit API type org.bukkit.World: only the members this plug-in calls (view distance by reflection).
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public interface World extends WorldInfo {
    Environment getEnvironment();

    long getTime();

    Location getSpawnLocation();

    List<Entity> getEntities();

    List<LivingEntity> getLivingEntities();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);

    List<Player> getPlayers();

    Chunk[] getLoadedChunks();

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    Block getBlockAt(int x, int y, int z);

    Entity spawnEntity(Location location, EntityType type);

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    long getGameTime();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
            double extra);

    /** Paper. */
    int getViewDistance();

    /** Paper. */
    void setViewDistance(int viewDistance);

    /**
     * Unlike Bukkit's World.Environment, this stub has no getId or static getEnvironment(int)
     * lookup.
     */
    enum Environment {
        NORMAL, NETHER, THE_END, CUSTOM
    }
}
