// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: an entity. Each entity
// is a java.lang.reflect.Proxy implementing the API interface of its EntityType (so `instanceof Item` holds only for
// items); calls go to the public method of the same signature on this state object, and a method it does not
// define returns its type's default (false, 0, null, an empty list or set).
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Breedable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

public class StandInEntity implements InvocationHandler {
    private static final Map<Class<?>, Map<Method, Optional<Method>>> TARGETS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> DEFAULTS = Map.of(boolean.class, false, int.class, 0, long.class, 0L,
            double.class, 0.0, float.class, 0f, short.class, (short) 0, byte.class, (byte) 0);

    private final UUID uuid;
    private final EntityType type;
    private final Entity proxy;
    private final Set<String> tags = ConcurrentHashMap.newKeySet();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private final StandInDataContainer data = new StandInDataContainer();
    private volatile Location location;
    private volatile boolean valid;
    private volatile boolean dead;
    private volatile String customName;
    private volatile boolean customNameVisible;
    private volatile int ticksLived;
    private volatile boolean removeWhenFarAway;
    private volatile boolean aware = true;
    private volatile boolean adult = true;
    private volatile boolean tamed;
    private volatile boolean leashed;
    private volatile ItemStack itemStack;
    private volatile int pickupDelay = 10;
    private volatile int experience;
    private volatile int count = 1;
    private volatile BlockData blockData;

    protected StandInEntity(EntityType type, Location location, UUID uuid, Class<?> api) {
        this.type = type;
        this.location = location.clone();
        this.uuid = uuid;
        this.proxy = (Entity) Proxy.newProxyInstance(StandInEntity.class.getClassLoader(), new Class<?>[] {api}, this);
    }

    /** A new entity of the type, not yet in its world; defaults as a server gives them. */
    static StandInEntity create(EntityType type, Location location, UUID uuid) {
        if (type == EntityType.PLAYER) {
            throw new IllegalArgumentException("Players join with `player add`");
        }
        Class<?> api = type.getEntityClass() == null ? Entity.class : type.getEntityClass();
        StandInEntity entity = new StandInEntity(type, location, uuid, api);
        // Monsters and other mobs despawn far from players; animals and villagers do not.
        entity.removeWhenFarAway = Mob.class.isAssignableFrom(api) && !Breedable.class.isAssignableFrom(api);
        if (type == EntityType.ITEM) {
            entity.itemStack = new ItemStack(Material.STONE, 1);
        } else if (type == EntityType.FALLING_BLOCK) {
            entity.blockData = StandInBlockData.of(Material.SAND);
        }
        return entity;
    }

    /** The state behind an entity of this server. */
    public static StandInEntity of(Entity entity) {
        return (StandInEntity) Proxy.getInvocationHandler(entity);
    }

    /** The entity as the plug-in sees it. */
    public Entity entity() {
        return proxy;
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return switch (method.getName()) {
                case "equals" -> args[0] != null && Proxy.isProxyClass(args[0].getClass())
                        && Proxy.getInvocationHandler(args[0]) instanceof StandInEntity other && other.uuid.equals(uuid);
                case "hashCode" -> uuid.hashCode();
                default -> toString();
            };
        }
        Optional<Method> target = TARGETS.computeIfAbsent(getClass(), c -> new ConcurrentHashMap<>())
                .computeIfAbsent(method, m -> {
                    try {
                        return Optional.of(getClass().getMethod(m.getName(), m.getParameterTypes()));
                    } catch (NoSuchMethodException e) {
                        return Optional.empty();
                    }
                });
        if (target.isEmpty()) {
            return defaultValue(method.getReturnType());
        }
        try {
            return target.get().invoke(this, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static Object defaultValue(Class<?> type) {
        if (DEFAULTS.containsKey(type)) {
            return DEFAULTS.get(type);
        } else if (type == List.class) {
            return new ArrayList<>();
        } else if (type == Set.class) {
            return new HashSet<>();
        }
        return null;
    }

    void tick() {
        ticksLived++;
        if (pickupDelay > 0 && pickupDelay < 32767) {
            pickupDelay--;
        }
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public String toString() {
        return "StandIn" + type + "{" + getName() + ", " + uuid + "}";
    }

    // ---- Persistence (chunk storage and entities.yml): no metadata, as on a server ----

    /** What a chunk keeps of the entity while unloaded, and entities.yml on stop. */
    Map<String, Object> save() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("uuid", uuid.toString());
        out.put("type", type.name());
        out.put("location", List.of(location.getX(), location.getY(), location.getZ(), (double) location.getYaw(),
                (double) location.getPitch()));
        if (customName != null) {
            out.put("name", customName);
            out.put("name-visible", customNameVisible);
        }
        if (!tags.isEmpty()) {
            out.put("tags", new ArrayList<>(tags));
        }
        Map<String, String> values = data.save();
        if (!values.isEmpty()) {
            out.put("data", values);
        }
        if (itemStack != null) {
            out.put("item", itemStack.getType().name());
            out.put("amount", itemStack.getAmount());
        }
        if (type == EntityType.EXPERIENCE_ORB) {
            out.put("experience", experience);
            out.put("count", count);
        }
        if (!aware) {
            out.put("aware", false);
        }
        return out;
    }

    /** The entity saved by save(), in the world (not yet added to it). */
    static StandInEntity load(World world, Map<?, ?> saved) {
        List<?> at = (List<?>) saved.get("location");
        Location location = new Location(world, num(at.get(0)), num(at.get(1)), num(at.get(2)),
                (float) num(at.get(3)), (float) num(at.get(4)));
        StandInEntity entity = create(EntityType.valueOf(saved.get("type").toString()), location,
                UUID.fromString(saved.get("uuid").toString()));
        if (saved.get("name") != null) {
            entity.customName = saved.get("name").toString();
            entity.customNameVisible = Boolean.TRUE.equals(saved.get("name-visible"));
        }
        if (saved.get("tags") instanceof List<?> list) {
            list.forEach(t -> entity.tags.add(t.toString()));
        }
        if (saved.get("data") instanceof Map<?, ?> values) {
            entity.data.load(values);
        }
        if (saved.get("item") != null) {
            entity.itemStack = new ItemStack(Material.valueOf(saved.get("item").toString()),
                    (int) num(saved.get("amount")));
        }
        if (saved.get("experience") != null) {
            entity.experience = (int) num(saved.get("experience"));
            entity.count = (int) num(saved.get("count"));
        }
        entity.aware = !Boolean.FALSE.equals(saved.get("aware"));
        return entity;
    }

    private static double num(Object value) {
        return ((Number) value).doubleValue();
    }

    // ---- org.bukkit.command.CommandSender ----

    public void sendMessage(String message) {
        // Entities other than players have no one to read it.
    }

    public String getName() {
        if (customName != null) {
            return customName;
        }
        String name = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public boolean hasPermission(String name) {
        return false;
    }

    public boolean isOp() {
        return false;
    }

    // ---- org.bukkit.entity.Entity ----

    public EntityType getType() {
        return type;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isValid() {
        return valid && !dead;
    }

    public boolean isDead() {
        return dead;
    }

    /**
     * Always true in this stub, unlike Bukkit, which reports whether the entity is actually
     * standing on a block.
     */
    public boolean isOnGround() {
        return true;
    }

    /** Takes the entity out of its world and chunk for good. */
    public void remove() {
        dead = true;
        valid = false;
        ((StandInWorld) location.getWorld()).removeEntity(this);
    }

    /** Moves the entity (into another world too), loading the chunk it arrives in. */
    public boolean teleport(Location to) {
        if (dead) {
            return false;
        }
        StandInWorld from = (StandInWorld) location.getWorld();
        StandInWorld target = (StandInWorld) to.getWorld();
        target.getChunkAt(to.getBlockX() >> 4, to.getBlockZ() >> 4);
        if (from != target && valid) {
            from.removeEntity(this);
            location = to.clone();
            target.add(this);
        } else {
            location = to.clone();
        }
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location to) {
        return CompletableFuture.completedFuture(teleport(to));
    }

    /** The other entities of the world within x, y and z blocks of this one. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (StandInEntity other : ((StandInWorld) location.getWorld()).states()) {
            Location at = other.location;
            if (other != this && Math.abs(at.getX() - location.getX()) <= x
                    && Math.abs(at.getY() - location.getY()) <= y && Math.abs(at.getZ() - location.getZ()) <= z) {
                near.add(other.proxy);
            }
        }
        return near;
    }

    /**
     * Always empty here, unlike Bukkit, which returns the entities riding this one; getVehicle
     * below is likewise always null.
     */
    public List<Entity> getPassengers() {
        return new ArrayList<>();
    }

    public Entity getVehicle() {
        return null;
    }

    public int getTicksLived() {
        return ticksLived;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean flag) {
        customNameVisible = flag;
    }

    /**
     * Always true here, unlike Bukkit, where setGravity(false) makes this return false.
     */
    public boolean hasGravity() {
        return true;
    }

    /** The live set of tags. */
    public Set<String> getScoreboardTags() {
        return tags;
    }

    /**
     * Adds without limit, unlike Bukkit, which refuses a tag (returns false) once an entity has
     * 1024 tags.
     */
    public boolean addScoreboardTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeScoreboardTag(String tag) {
        return tags.remove(tag);
    }

    /** One value per owning plug-in; a new value of the same plug-in replaces the old one. */
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    public boolean hasMetadata(String key) {
        return !metadata.getOrDefault(key, List.of()).isEmpty();
    }

    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) {
            values.removeIf(v -> v.getOwningPlugin() == owningPlugin);
        }
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    // ---- LivingEntity, Mob, Ageable, Tameable ----

    public boolean getRemoveWhenFarAway() {
        return removeWhenFarAway;
    }

    public boolean isLeashed() {
        return leashed;
    }

    public void setLeashed(boolean leashed) {
        this.leashed = leashed;
    }

    public boolean isAware() {
        return aware;
    }

    public void setAware(boolean aware) {
        this.aware = aware;
    }

    public boolean isAdult() {
        return adult;
    }

    public void setBaby() {
        adult = false;
    }

    public boolean isTamed() {
        return tamed;
    }

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
    }

    // ---- Item ----

    /** A copy, as on a server: a change to it needs setItemStack. */
    public ItemStack getItemStack() {
        return itemStack == null ? null : itemStack.clone();
    }

    public void setItemStack(ItemStack stack) {
        itemStack = stack.clone();
    }

    /**
     * Set only by tick's countdown from 10, since setPickupDelay is not declared and goes nowhere,
     * unlike an item on a server.
     */
    public int getPickupDelay() {
        return pickupDelay;
    }

    /**
     * Always false in this stub, unlike Bukkit, where setUnlimitedLifetime(true) keeps the item
     * from despawning and makes this true.
     */
    public boolean isUnlimitedLifetime() {
        return false;
    }

    // ---- ExperienceOrb, FallingBlock ----

    public int getExperience() {
        return experience;
    }

    public void setExperience(int value) {
        experience = value;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public BlockData getBlockData() {
        return blockData;
    }
}
