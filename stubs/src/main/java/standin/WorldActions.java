// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: the world actions a
// person takes or a world does (blocks placed, broken, decaying, growing, spreading, flowing; redstone, pistons,
// dispensers, hoppers; explosions, portals, breeding, deaths, pickups; books, anvils, interactions). Each fires the
// event a server fires, with the fields the plug-in reads, and acts on the outcome as a server does. Registered as
// host commands by HostCommands.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Turns host command arguments into world changes: register ties each command name and usage text
 * to a handler. Most handlers parse a world or online player, block coordinates (decimals floored)
 * and upper-cased material or entity type names. They fire one event through call, change blocks
 * or entities only when it did not end cancelled, then report the outcome to the sender. A wrong
 * argument count fails in require, and an unknown world, player, entity or enum name throws
 * IllegalArgumentException. Redstone currents stay in a static map across calls, so a later
 * redstone command starts from the current an earlier one left. Meta and Book serve as the item
 * meta of the named items and books these commands build.
 */
public final class WorldActions {
    /** The faces a liquid or fire tries, in order. */
    private static final BlockFace[] SPREAD = {BlockFace.DOWN, BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH,
            BlockFace.WEST, BlockFace.UP};
    /** The redstone current of each powered block (0 when absent). */
    private static final Map<Block, Integer> CURRENTS = new ConcurrentHashMap<>();

    private WorldActions() {
    }

    static void register() {
        HostCommands.register("setblock", "setblock <world> <x y z> [<x2 y2 z2>] <material> (no event)",
                WorldActions::setblock);
        HostCommands.register("blocks", "blocks <world> <x y z> [<x2 y2 z2>]", WorldActions::blocks);
        HostCommands.register("place", "place <player> <material> <x y z>", WorldActions::place);
        HostCommands.register("break", "break <player> <x y z>", WorldActions::breakBlock);
        HostCommands.register("decay", "decay <world x y z>", WorldActions::decay);
        HostCommands.register("grow", "grow <world x y z> <material>", WorldActions::grow);
        HostCommands.register("flow", "flow <world x y z> [times] (from water or lava)", (a, s) -> spread(a, s,
                false));
        HostCommands.register("spread", "spread <world x y z> [times] (fire from fire or lava)", (a, s) -> spread(a,
                s, true));
        HostCommands.register("redstone", "redstone <world x y z> <new current> [pulses]", WorldActions::redstone);
        HostCommands.register("piston", "piston <world x y z> [times]", (a, s) -> repeat(a, s, "piston extended",
                List.of(Material.PISTON, Material.STICKY_PISTON), b -> new BlockPistonExtendEvent(b)));
        HostCommands.register("dispense", "dispense <world x y z> [times]", (a, s) -> repeat(a, s, "dispensed",
                List.of(Material.DISPENSER, Material.DROPPER), b -> new BlockDispenseEvent(b)));
        HostCommands.register("hopper", "hopper <world x y z> [times]", (a, s) -> repeat(a, s, "hopper moved an item",
                List.of(Material.HOPPER), b -> new InventoryMoveItemEvent(hopper(b))));
        HostCommands.register("explode", "explode <entity type> <world x y z>", WorldActions::explode);
        HostCommands.register("portal", "portal <player|entity uuid>", WorldActions::portal);
        HostCommands.register("breed", "breed <entity type> <world x y z> [player]", WorldActions::breed);
        HostCommands.register("kill", "kill <player> [material:amount ...]", WorldActions::kill);
        HostCommands.register("pickup", "pickup <player> <item uuid> [room]", WorldActions::pickup);
        HostCommands.register("interact", "interact <player> [entity uuid]", WorldActions::interact);
        HostCommands.register("toss", "toss <player> <material> <name length>", WorldActions::toss);
        HostCommands.register("anvil", "anvil <player> <material> <name length>", WorldActions::anvil);
        HostCommands.register("book", "book <player> <pages> <page length>", WorldActions::book);
    }

    // ---- Blocks ----

    private static void setblock(String[] args, CommandSender sender) {
        require(args.length == 5 || args.length == 8);
        Material material = material(args[args.length - 1]);
        List<StandInBlock> box = box(Arrays.copyOf(args, args.length - 1));
        box.forEach(block -> block.setType(material));
        sender.sendMessage("Set " + box.size() + " block(s) to " + material);
    }

    /** The blocks of the box, counted by type. */
    private static void blocks(String[] args, CommandSender sender) {
        require(args.length == 4 || args.length == 7);
        Map<Material, Integer> counts = new java.util.TreeMap<>();
        box(args).forEach(block -> counts.merge(block.getType(), 1, Integer::sum));
        sender.sendMessage("Blocks: " + counts);
    }

    /** The blocks from args "world x y z [x2 y2 z2]". */
    private static List<StandInBlock> box(String[] args) {
        StandInWorld world = world(args[0]);
        int[] from = ints(args, 1, 3);
        int[] to = args.length == 7 ? ints(args, 4, 3) : from;
        List<StandInBlock> box = new ArrayList<>();
        for (int x = Math.min(from[0], to[0]); x <= Math.max(from[0], to[0]); x++) {
            for (int y = Math.min(from[1], to[1]); y <= Math.max(from[1], to[1]); y++) {
                for (int z = Math.min(from[2], to[2]); z <= Math.max(from[2], to[2]); z++) {
                    box.add((StandInBlock) world.getBlockAt(x, y, z));
                }
            }
        }
        return box;
    }

    /**
     * BlockPlaceEvent sees the block as placed, but as on a server its tile entity joins the chunk only once the
     * placement went through; a cancel leaves the old block. An item frame is an entity: HangingPlaceEvent with the
     * player, then its spawn event.
     */
    private static void place(String[] args, CommandSender sender) {
        require(args.length == 5);
        StandInPlayer player = player(args[0]);
        Material material = material(args[1]);
        int[] c = ints(args, 2, 3);
        if (material == Material.ITEM_FRAME) {
            StandInWorld world = (StandInWorld) player.getWorld();
            StandInEntity frame = StandInEntity.create(EntityType.ITEM_FRAME, new Location(world, c[0], c[1], c[2]),
                    UUID.randomUUID());
            world.spawn(frame, null, player.player());
            sender.sendMessage(frame.isValid() ? player.getName() + " placed an ITEM_FRAME: " + frame.getUniqueId()
                    : "The placement was cancelled");
            return;
        }
        BlockData placed = StandInBlockData.of(material);
        if (placed instanceof StandInBlockData.LeavesData leaves) {
            leaves.setPersistent(true);
        }
        StandInBlock block = new StandInBlock((StandInWorld) player.getWorld(), c[0], c[1], c[2]) {
            @Override
            public BlockData getBlockData() {
                return placed;
            }
        };
        if (call(new BlockPlaceEvent(block, player.player()))) {
            sender.sendMessage("The placement was cancelled");
            return;
        }
        block.setBlockData(placed);
        sender.sendMessage(player.getName() + " placed " + material + " at " + at(block));
    }

    private static void breakBlock(String[] args, CommandSender sender) {
        require(args.length == 4);
        StandInPlayer player = player(args[0]);
        StandInBlock block = block(player.getWorld(), args, 1);
        Material type = block.getType();
        boolean cancelled = call(new BlockBreakEvent(block, player.player()));
        sender.sendMessage(!cancelled && block.breakNaturally() ? player.getName() + " broke " + type + " at "
                + at(block) : "The block break was cancelled");
    }

    private static void decay(String[] args, CommandSender sender) {
        require(args.length == 4);
        StandInBlock block = block(world(args[0]), args, 1);
        if (!Tag.LEAVES.isTagged(block.getType())) {
            throw new IllegalArgumentException("Not leaves");
        }
        boolean cancelled = call(new LeavesDecayEvent(block));
        if (!cancelled) {
            block.breakNaturally();
        }
        sender.sendMessage(cancelled ? "The leaf decay was cancelled" : "Leaves decayed at " + at(block));
    }

    private static void grow(String[] args, CommandSender sender) {
        require(args.length == 5);
        StandInBlock block = block(world(args[0]), args, 1);
        Material material = material(args[4]);
        boolean cancelled = call(new BlockGrowEvent(block, new StandInBlockState(block, material)));
        if (!cancelled) {
            block.setType(material);
        }
        sender.sendMessage(cancelled ? "The growth was cancelled" : material + " grew at " + at(block));
    }

    /**
     * Liquid flow (BlockFromToEvent from the liquid) or fire spread (BlockSpreadEvent into the new fire): each time,
     * into the first free neighbour of the last block reached; a cancelled attempt leaves the blocks as they are.
     */
    private static void spread(String[] args, CommandSender sender, boolean fire) {
        require(args.length == 4 || args.length == 5);
        StandInBlock source = block(world(args[0]), args, 1);
        Material type = source.getType();
        if (fire ? type != Material.FIRE && type != Material.LAVA : type != Material.WATER && type != Material.LAVA) {
            throw new IllegalArgumentException("Nothing to " + (fire ? "spread fire from" : "flow") + " at "
                    + at(source));
        }
        int times = args.length == 5 ? Integer.parseInt(args[4]) : 1;
        int done = 0;
        int tried = 0;
        for (; tried < times; tried++) {
            StandInBlock to = null;
            for (BlockFace face : SPREAD) {
                StandInBlock next = (StandInBlock) source.getRelative(face);
                if (next.getType() == Material.AIR) {
                    to = next;
                    break;
                }
            }
            if (to == null) {
                break;
            }
            Material newType = fire ? Material.FIRE : source.getType();
            Event event = fire ? new BlockSpreadEvent(to, source, new StandInBlockState(to, newType))
                    : new BlockFromToEvent(source);
            if (!call(event)) {
                to.setType(newType);
                source = to;
                done++;
            }
        }
        sender.sendMessage((fire ? "Fire spread " : "Liquid flowed ") + done + " of " + tried + " time(s)");
    }

    /**
     * The first pulse goes to the new current, each further one turns the block off when on and back on when off (a
     * clock); the block keeps the current its event ended with.
     */
    private static void redstone(String[] args, CommandSender sender) {
        require(args.length == 5 || args.length == 6);
        StandInBlock block = block(world(args[0]), args, 1);
        int current = Integer.parseInt(args[4]);
        int pulses = args.length == 6 ? Integer.parseInt(args[5]) : 1;
        int held = 0;
        for (int i = 0; i < pulses; i++) {
            int old = CURRENTS.getOrDefault(block, 0);
            int target = i == 0 || old == 0 ? current : 0;
            BlockRedstoneEvent event = new BlockRedstoneEvent(block, old, target);
            Bukkit.getPluginManager().callEvent(event);
            CURRENTS.put(block, event.getNewCurrent());
            if (event.getNewCurrent() != target) {
                held++;
            }
        }
        sender.sendMessage("Redstone at " + at(block) + ": " + pulses + " update(s), " + held
                + " held at the old current; current now " + CURRENTS.get(block));
    }

    /** Fires a cancellable event of a block of one of the types times times and counts those that went through. */
    private static void repeat(String[] args, CommandSender sender, String what, List<Material> types,
            Function<StandInBlock, Event> event) {
        require(args.length == 4 || args.length == 5);
        StandInBlock block = block(world(args[0]), args, 1);
        if (!types.contains(block.getType())) {
            throw new IllegalArgumentException("No " + types + " at " + at(block));
        }
        int times = args.length == 5 ? Integer.parseInt(args[4]) : 1;
        int done = 0;
        for (int i = 0; i < times; i++) {
            if (!call(event.apply(block))) {
                done++;
            }
        }
        sender.sendMessage("At " + at(block) + ": " + what + " " + done + " of " + times + " time(s)");
    }

    /** The inventory of a hopper block. */
    private static Inventory hopper(Block block) {
        // The hopper's inventory here always reports five empty slots and is tied to nothing but
        // the block's location, whereas on a server a hopper's inventory holds the items actually
        // in it.
        return new Inventory() {
            @Override
            public InventoryType getType() {
                return InventoryType.HOPPER;
            }

            @Override
            public ItemStack[] getContents() {
                return new ItemStack[5];
            }

            @Override
            public Location getLocation() {
                return block.getLocation();
            }
        };
    }

    // ---- Entities ----

    /**
     * An explosion of an entity of the type (power 4 for TNT, 3 otherwise, yield 1/power): blocks within 2 blocks
     * are destroyed and the yield's share of them (rounded) drops as items.
     */
    private static void explode(String[] args, CommandSender sender) {
        require(args.length == 5);
        EntityType type = EntityType.valueOf(args[0].toUpperCase(Locale.ROOT));
        StandInWorld world = world(args[1]);
        int[] c = ints(args, 2, 3);
        StandInEntity source = StandInEntity.create(type, new Location(world, c[0] + 0.5, c[1], c[2] + 0.5),
                UUID.randomUUID());
        float power = type.name().contains("TNT") ? 4f : 3f;
        EntityExplodeEvent event = new EntityExplodeEvent(source.entity(), 1f / power);
        if (call(event)) {
            sender.sendMessage("The explosion was cancelled");
            return;
        }
        List<StandInBlock> destroyed = new ArrayList<>();
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    StandInBlock block = (StandInBlock) world.getBlockAt(c[0] + x, c[1] + y, c[2] + z);
                    Material m = block.getType();
                    if (x * x + y * y + z * z <= 4 && m != Material.AIR && m != Material.BEDROCK) {
                        destroyed.add(block);
                    }
                }
            }
        }
        int drops = Math.round(destroyed.size() * event.getYield());
        for (int i = 0; i < destroyed.size(); i++) {
            Material m = destroyed.get(i).getType();
            destroyed.get(i).setType(Material.AIR);
            if (i < drops) {
                world.dropItemNaturally(destroyed.get(i).getLocation().add(0.5, 0.5, 0.5), new ItemStack(m, 1));
            }
        }
        sender.sendMessage(type + " exploded: " + destroyed.size() + " block(s) destroyed, " + drops + " dropped");
    }

    /** Through a portal: the overworld leads to world_nether (coordinates / 8), any other world back to world. */
    private static void portal(String[] args, CommandSender sender) {
        require(args.length == 1);
        Entity entity = entity(args[0]);
        if (call(new EntityPortalEvent(entity))) {
            sender.sendMessage("The portal use of " + entity.getName() + " was cancelled");
            return;
        }
        Location from = entity.getLocation();
        boolean toNether = from.getWorld().getName().equals("world");
        double f = toNether ? 1 / 8.0 : 8.0;
        entity.teleport(new Location(Bukkit.getWorld(toNether ? "world_nether" : "world"), from.getX() * f,
                from.getY(), from.getZ() * f));
        sender.sendMessage(entity.getName() + " went through a portal to " + entity.getWorld().getName());
    }

    /** EntityBreedEvent with the new baby; when not cancelled, the baby spawns with reason BREEDING. */
    private static void breed(String[] args, CommandSender sender) {
        require(args.length == 5 || args.length == 6);
        EntityType type = EntityType.valueOf(args[0].toUpperCase(Locale.ROOT));
        StandInWorld world = world(args[1]);
        double[] c = {Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4])};
        Location location = new Location(world, c[0], c[1], c[2]);
        world.getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        StandInEntity child = StandInEntity.create(type, location, UUID.randomUUID());
        child.setBaby();
        LivingEntity breeder = args.length == 6 ? player(args[5]).player() : null;
        if (call(new EntityBreedEvent((LivingEntity) child.entity(), breeder))) {
            sender.sendMessage("The breeding was cancelled");
            return;
        }
        world.spawn(child, SpawnReason.BREEDING);
        sender.sendMessage(child.isValid() ? "A baby " + type + " was born: " + child.getUniqueId()
                : "The baby's spawn was cancelled");
    }

    /** PlayerDeathEvent with the given drops; what is left in getDrops() drops where the player died. */
    private static void kill(String[] args, CommandSender sender) {
        require(args.length >= 1);
        StandInPlayer player = player(args[0]);
        List<ItemStack> drops = new ArrayList<>();
        for (String spec : Arrays.copyOfRange(args, 1, args.length)) {
            String[] parts = spec.split(":");
            drops.add(new ItemStack(material(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 1));
        }
        int count = drops.size();
        PlayerDeathEvent event = new PlayerDeathEvent(player.player(), drops);
        Bukkit.getPluginManager().callEvent(event);
        for (ItemStack drop : event.getDrops()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }
        sender.sendMessage(player.getName() + " died; " + event.getDrops().size() + " of " + count + " drop(s) fell");
    }

    /**
     * A player picks up an item (once its pickup delay is over): EntityPickupItemEvent, then it takes what fits into
     * room (a free inventory by default); the rest stays in the item.
     */
    private static void pickup(String[] args, CommandSender sender) {
        require(args.length == 2 || args.length == 3);
        StandInPlayer player = player(args[0]);
        if (!(entity(args[1]) instanceof Item item) || !item.isValid()) {
            throw new IllegalArgumentException("No item " + args[1]);
        }
        if (item.getPickupDelay() > 0) {
            sender.sendMessage("The item cannot be picked up yet");
            return;
        }
        if (call(new EntityPickupItemEvent(player.player(), item))) {
            sender.sendMessage("The pickup was cancelled");
            return;
        }
        ItemStack stack = item.getItemStack();
        int room = args.length == 3 ? Integer.parseInt(args[2]) : 36 * stack.getMaxStackSize();
        int taken = Math.min(room, stack.getAmount());
        int left = stack.getAmount() - taken;
        if (left == 0) {
            item.remove();
        } else {
            stack.setAmount(left);
            item.setItemStack(stack);
        }
        sender.sendMessage(player.getName() + " picked up " + taken + " " + stack.getType() + ", " + left + " left");
    }

    private static void interact(String[] args, CommandSender sender) {
        require(args.length == 1 || args.length == 2);
        StandInPlayer player = player(args[0]);
        boolean cancelled = call(args.length == 2 ? new PlayerInteractEntityEvent(player.player(), entity(args[1]))
                : new PlayerInteractEvent(player.player()));
        sender.sendMessage(player.getName() + (cancelled ? "'s interaction was cancelled" : " interacted"));
    }

    // ---- Items with meta (anti-crash checks) ----

    /** The player throws an item named with length characters (ItemSpawnEvent). */
    private static void toss(String[] args, CommandSender sender) {
        require(args.length == 3);
        StandInPlayer player = player(args[0]);
        Item item = player.getWorld().dropItem(player.getLocation(), namedItem(args));
        sender.sendMessage(item.isValid() ? player.getName() + " tossed " + describe(item.getItemStack()) + ": "
                + item.getUniqueId() : "The item spawn was cancelled");
    }

    /** The player renames an item in an anvil: PrepareAnvilEvent with the renamed result. */
    private static void anvil(String[] args, CommandSender sender) {
        require(args.length == 3);
        StandInPlayer player = player(args[0]);
        PrepareAnvilEvent event = new PrepareAnvilEvent(player::player, namedItem(args));
        Bukkit.getPluginManager().callEvent(event);
        sender.sendMessage("Anvil result: " + (event.getResult() == null ? "none" : describe(event.getResult())));
    }

    /** One item of the material args[1], named with args[2] characters. */
    private static ItemStack namedItem(String[] args) {
        ItemStack stack = new ItemStack(material(args[1]), 1);
        Meta meta = new Meta();
        meta.setDisplayName("x".repeat(Integer.parseInt(args[2])));
        stack.setItemMeta(meta);
        return stack;
    }

    /** The player signs a book of the given pages: PlayerEditBookEvent; the book keeps the event's new meta. */
    private static void book(String[] args, CommandSender sender) {
        require(args.length == 3);
        StandInPlayer player = player(args[0]);
        Book meta = new Book();
        meta.setPages(Collections.nCopies(Integer.parseInt(args[1]), "p".repeat(Integer.parseInt(args[2]))));
        PlayerEditBookEvent event = new PlayerEditBookEvent(player.player(), meta);
        if (call(event)) {
            sender.sendMessage("The book edit was cancelled");
            return;
        }
        List<String> pages = event.getNewBookMeta().getPages();
        sender.sendMessage("The book has " + pages.size() + " page(s), the longest "
                + pages.stream().mapToInt(String::length).max().orElse(0) + " character(s)");
    }

    private static String describe(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        return stack.getType() + (meta != null && meta.hasDisplayName() ? " named with "
                + meta.getDisplayName().length() + " character(s)" : "");
    }

    /** Item meta: display name, lore, enchantments and persistent data. */
    static class Meta implements ItemMeta {
        private String displayName;
        private List<String> lore;
        private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
        private StandInDataContainer data = new StandInDataContainer();

        @Override
        public boolean hasDisplayName() {
            return displayName != null;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String name) {
            displayName = name;
        }

        @Override
        public boolean hasLore() {
            return lore != null && !lore.isEmpty();
        }

        @Override
        public List<String> getLore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public Map<Enchantment, Integer> getEnchants() {
            return new LinkedHashMap<>(enchants);
        }

        @Override
        public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
            return !Objects.equals(enchants.put(enchantment, level), level);
        }

        @Override
        public boolean removeEnchant(Enchantment enchantment) {
            return enchants.remove(enchantment) != null;
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return data;
        }

        @Override
        public Meta clone() {
            try {
                Meta copy = (Meta) super.clone();
                copy.lore = getLore();
                copy.enchants = getEnchants();
                copy.data = new StandInDataContainer();
                copy.data.load(data.save());
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new Error(e);
            }
        }

        @Override
        public boolean equals(Object obj) {
            return obj != null && obj.getClass() == getClass() && Objects.equals(displayName, ((Meta) obj).displayName)
                    && Objects.equals(lore, ((Meta) obj).lore) && enchants.equals(((Meta) obj).enchants)
                    && data.save().equals(((Meta) obj).data.save());
        }

        @Override
        public int hashCode() {
            return Objects.hash(displayName, lore, enchants);
        }
    }

    /** A writable book's meta: its pages besides. */
    static class Book extends Meta implements BookMeta {
        private List<String> pages = new ArrayList<>();

        @Override
        public boolean hasPages() {
            return !pages.isEmpty();
        }

        @Override
        public List<String> getPages() {
            return new ArrayList<>(pages);
        }

        @Override
        public void setPages(List<String> pages) {
            this.pages = new ArrayList<>(pages);
        }

        @Override
        public Book clone() {
            Book copy = (Book) super.clone();
            copy.pages = getPages();
            return copy;
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj) && pages.equals(((Book) obj).pages);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), pages);
        }
    }

    // ---- Helpers ----

    /** Calls the event; true when it ended cancelled. */
    private static boolean call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
        return event instanceof Cancellable c && c.isCancelled();
    }

    private static void require(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    private static int[] ints(String[] args, int from, int n) {
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            out[i] = (int) Math.floor(Double.parseDouble(args[from + i]));
        }
        return out;
    }

    private static Material material(String name) {
        return Material.valueOf(name.toUpperCase(Locale.ROOT));
    }

    private static StandInWorld world(String name) {
        StandInWorld world = ((StandInServer) Bukkit.getServer()).world(name);
        if (world == null) {
            throw new IllegalArgumentException("No world named " + name);
        }
        return world;
    }

    private static StandInBlock block(World world, String[] args, int from) {
        int[] c = ints(args, from, 3);
        return (StandInBlock) world.getBlockAt(c[0], c[1], c[2]);
    }

    private static StandInPlayer player(String name) {
        StandInPlayer player = ((StandInServer) Bukkit.getServer()).player(name);
        if (player == null) {
            throw new IllegalArgumentException("No online player named " + name);
        }
        return player;
    }

    /** An online player by name, or an entity of any world by UUID. */
    private static Entity entity(String id) {
        StandInPlayer player = ((StandInServer) Bukkit.getServer()).player(id);
        if (player != null) {
            return player.player();
        }
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().toString().equals(id)) {
                    return entity;
                }
            }
        }
        throw new IllegalArgumentException("No entity " + id);
    }

    private static String at(Block block) {
        return block.getWorld().getName() + " " + block.getX() + " " + block.getY() + " " + block.getZ();
    }
}
