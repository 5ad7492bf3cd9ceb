// Stand-in for the Bukkit API type org.bukkit.entity.EntityType: vanilla entity types and their API interfaces.
package org.bukkit.entity;

/**
 * The constants come in a different order from Bukkit's, where PLAYER sits near the end, so
 * values() order and ordinal numbers differ from the real enum.
 */
public enum EntityType {
    PLAYER(Player.class),
    ITEM(Item.class),
    EXPERIENCE_ORB(ExperienceOrb.class),
    FALLING_BLOCK(FallingBlock.class),
    ARMOR_STAND(ArmorStand.class),
    ITEM_FRAME(ItemFrame.class), GLOW_ITEM_FRAME(ItemFrame.class),
    PAINTING(Hanging.class), LEASH_KNOT(Hanging.class),
    TNT(Entity.class), AREA_EFFECT_CLOUD(Entity.class), LIGHTNING_BOLT(Entity.class), MARKER(Entity.class),
    TEXT_DISPLAY(Entity.class), ITEM_DISPLAY(Entity.class), BLOCK_DISPLAY(Entity.class),
    INTERACTION(Entity.class), END_CRYSTAL(Entity.class), EYE_OF_ENDER(Entity.class),
    EVOKER_FANGS(Entity.class),
    ARROW(Projectile.class), SPECTRAL_ARROW(Projectile.class), TRIDENT(Projectile.class),
    SNOWBALL(Projectile.class), EGG(Projectile.class), ENDER_PEARL(Projectile.class),
    FIREBALL(Projectile.class), SMALL_FIREBALL(Projectile.class), DRAGON_FIREBALL(Projectile.class),
    WITHER_SKULL(Projectile.class), SHULKER_BULLET(Projectile.class), LLAMA_SPIT(Projectile.class),
    POTION(Projectile.class), EXPERIENCE_BOTTLE(Projectile.class), FIREWORK_ROCKET(Projectile.class),
    WIND_CHARGE(Projectile.class), BREEZE_WIND_CHARGE(Projectile.class),
    FISHING_BOBBER(FishHook.class),
    MINECART(Minecart.class), CHEST_MINECART(Minecart.class), FURNACE_MINECART(Minecart.class),
    HOPPER_MINECART(Minecart.class), TNT_MINECART(Minecart.class), SPAWNER_MINECART(Minecart.class),
    COMMAND_BLOCK_MINECART(Minecart.class),
    OAK_BOAT(Boat.class), SPRUCE_BOAT(Boat.class), BIRCH_BOAT(Boat.class), JUNGLE_BOAT(Boat.class),
    ACACIA_BOAT(Boat.class), DARK_OAK_BOAT(Boat.class), MANGROVE_BOAT(Boat.class), CHERRY_BOAT(Boat.class),
    PALE_OAK_BOAT(Boat.class), BAMBOO_RAFT(Boat.class), OAK_CHEST_BOAT(Boat.class),
    SPRUCE_CHEST_BOAT(Boat.class), BIRCH_CHEST_BOAT(Boat.class), JUNGLE_CHEST_BOAT(Boat.class),
    ACACIA_CHEST_BOAT(Boat.class), DARK_OAK_CHEST_BOAT(Boat.class), MANGROVE_CHEST_BOAT(Boat.class),
    CHERRY_CHEST_BOAT(Boat.class), PALE_OAK_CHEST_BOAT(Boat.class), BAMBOO_CHEST_RAFT(Boat.class),
    SKELETON(Mob.class), STRAY(Mob.class), WITHER_SKELETON(Mob.class), BOGGED(Mob.class), CREEPER(Mob.class),
    SPIDER(Mob.class), CAVE_SPIDER(Mob.class), ENDERMAN(Mob.class), ENDERMITE(Mob.class),
    SILVERFISH(Mob.class), WITCH(Mob.class), BLAZE(Mob.class), GHAST(Mob.class), MAGMA_CUBE(Mob.class),
    SLIME(Mob.class), PHANTOM(Mob.class), PILLAGER(Mob.class), RAVAGER(Mob.class), VINDICATOR(Mob.class),
    EVOKER(Mob.class), ILLUSIONER(Mob.class), VEX(Mob.class), SHULKER(Mob.class), GUARDIAN(Mob.class),
    ELDER_GUARDIAN(Mob.class), ENDER_DRAGON(Mob.class), WITHER(Mob.class), WARDEN(Mob.class),
    BREEZE(Mob.class), CREAKING(Mob.class), BAT(Mob.class), IRON_GOLEM(Mob.class), SNOW_GOLEM(Mob.class),
    ALLAY(Mob.class), COPPER_GOLEM(Mob.class), DOLPHIN(Mob.class), SQUID(Mob.class), GLOW_SQUID(Mob.class),
    COD(Mob.class), SALMON(Mob.class), TROPICAL_FISH(Mob.class), PUFFERFISH(Mob.class), TADPOLE(Mob.class),
    ZOMBIE(Ageable.class), HUSK(Ageable.class), DROWNED(Ageable.class), ZOMBIE_VILLAGER(Ageable.class),
    ZOMBIFIED_PIGLIN(Ageable.class), PIGLIN(Ageable.class), PIGLIN_BRUTE(Ageable.class),
    ZOGLIN(Ageable.class),
    COW(Breedable.class), PIG(Breedable.class), SHEEP(Breedable.class), CHICKEN(Breedable.class),
    RABBIT(Breedable.class), MOOSHROOM(Breedable.class), OCELOT(Breedable.class), FOX(Breedable.class),
    PANDA(Breedable.class), POLAR_BEAR(Breedable.class), BEE(Breedable.class), GOAT(Breedable.class),
    TURTLE(Breedable.class), AXOLOTL(Breedable.class), FROG(Breedable.class), SNIFFER(Breedable.class),
    ARMADILLO(Breedable.class), STRIDER(Breedable.class), HOGLIN(Breedable.class), VILLAGER(Breedable.class),
    WANDERING_TRADER(Breedable.class),
    WOLF(Tameable.class), CAT(Tameable.class), PARROT(Tameable.class), HORSE(Tameable.class),
    DONKEY(Tameable.class), MULE(Tameable.class), SKELETON_HORSE(Tameable.class),
    ZOMBIE_HORSE(Tameable.class), LLAMA(Tameable.class), TRADER_LLAMA(Tameable.class), CAMEL(Tameable.class),
    /** Entities the server cannot name. */
    UNKNOWN(null);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * Often gives a broad interface such as Mob, Projectile, Boat or plain Entity. Bukkit's enum
     * gives the type's own interface, for example Zombie or Arrow, so checks against those
     * specific interfaces don't match here.
     */
    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
