// Stand-in for the Bukkit API type org.bukkit.entity.Entity: only the members this plug-in calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

/**
 * Declares the metadata, custom-name and persistent-data methods itself rather than inheriting
 * them from Metadatable, Nameable and PersistentDataHolder as Bukkit's Entity does, so an Entity
 * here is not one of those types.
 */
public interface Entity extends CommandSender {
    EntityType getType();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean isValid();

    boolean isDead();

    boolean isOnGround();

    void remove();

    boolean teleport(Location location);

    /** Paper. */
    CompletableFuture<Boolean> teleportAsync(Location location);

    List<Entity> getNearbyEntities(double x, double y, double z);

    List<Entity> getPassengers();

    Entity getVehicle();

    int getTicksLived();

    String getCustomName();

    void setCustomName(String name);

    void setCustomNameVisible(boolean flag);

    boolean hasGravity();

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    boolean removeScoreboardTag(String tag);

    void setMetadata(String key, MetadataValue value);

    List<MetadataValue> getMetadata(String key);

    boolean hasMetadata(String key);

    void removeMetadata(String key, Plugin owningPlugin);

    PersistentDataContainer getPersistentDataContainer();

    /** Paper/Folia: the scheduler that runs tasks with this entity. */
    EntityScheduler getScheduler();
}
