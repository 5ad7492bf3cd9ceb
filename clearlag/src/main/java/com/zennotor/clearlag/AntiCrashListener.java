/*
 * Screens item stacks against configured size limits and, depending on the configured action,
 * trims them, blocks them or only logs them. Three event handlers feed the checks. Dropped item
 * entities go through inspect, which covers name, lore, enchantments, book pages, container
 * nesting and, last, serialized size. Anvil results are checked for display-name length only, and
 * edited books go through inspectBook. Trimming either clones the stack via strip or rewrites book
 * meta via trimBook, and every outcome ends in report. reload must run first, since enabled stays
 * false and every limit stays 0 until then; a limit of 0 or below switches its check off.
 */
package com.zennotor.clearlag;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Limits oversized items: long display names, lore walls, enchantment floods, huge book
 * texts, deeply nested containers and items whose serialized form exceeds a byte limit.
 *
 * <p>Items are checked when they are dropped into the world, renamed in an anvil, or when
 * a book is edited. The serialized size is only measured when none of the cheaper
 * per-field checks has already failed.
 */
public class AntiCrashListener implements Listener {

    /** Staff who receive the anti-crash alerts. */
    public static final String ALERT_PERMISSION = "clearlag.anticrash.alert";

    /** What to do with an oversized item. */
    public enum Action {
        /**
         * STRIP cuts fields down to the limits, and for drops falls back to blocking when cutting
         * is not enough. CANCEL blocks the item. LOG_ONLY only reports.
         */
        STRIP,
        CANCEL,
        LOG_ONLY;

        /**
         * Accepts config spellings such as " log-only " by trimming, upper-casing with the root
         * locale and turning hyphens into underscores before valueOf; null or an unknown name
         * yields def.
         */
        static Action parse(String raw, Action def) {
            if (raw == null) return def;
            try {
                return Action.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException e) {
                return def;
            }
        }
    }

    private final ClearLag plugin;
    private boolean enabled;
    /**
     * Holds STRIP until reload reads the configured value.
     */
    private Action action = Action.STRIP;
    private int maxDisplayNameLength;
    private int maxLoreLines;
    private int maxLoreLineLength;
    private int maxEnchantments;
    private int maxEnchantmentLevel;
    private int maxBookPages;
    private int maxBookPageLength;
    private int maxContainerNesting;
    private int maxNbtBytes;
    private boolean checkAnvil;
    private boolean checkBooks;
    private boolean alertStaff;
    private int alertCooldownSeconds;
    /**
     * Epoch milliseconds of the last chat alert; starting at 0 lets the first report alert at
     * once.
     */
    private long lastAlert;
    /**
     * Counts every report made while staff alerts are on, trimmed and logged ones included, and
     * resets when a chat alert goes out.
     */
    private int blockedSinceLastAlert;

    public AntiCrashListener(ClearLag plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() { return enabled; }

    /**
     * Reads every key under anti-crash-items. and replaces all limits at once; an absent key falls
     * back to the literal default, e.g. 32768 bytes.
     */
    public void reload() {
        String base = "anti-crash-items.";
        enabled = plugin.getConfig().getBoolean(base + "enabled", false);
        action = Action.parse(plugin.getConfig().getString(base + "action"), Action.STRIP);
        maxDisplayNameLength = plugin.getConfig().getInt(base + "max-display-name-length", 128);
        maxLoreLines = plugin.getConfig().getInt(base + "max-lore-lines", 64);
        maxLoreLineLength = plugin.getConfig().getInt(base + "max-lore-line-length", 256);
        maxEnchantments = plugin.getConfig().getInt(base + "max-enchantments", 32);
        maxEnchantmentLevel = plugin.getConfig().getInt(base + "max-enchantment-level", 255);
        maxBookPages = plugin.getConfig().getInt(base + "max-book-pages", 100);
        maxBookPageLength = plugin.getConfig().getInt(base + "max-book-page-length", 1024);
        maxContainerNesting = plugin.getConfig().getInt(base + "max-container-nesting", 2);
        maxNbtBytes = plugin.getConfig().getInt(base + "max-nbt-bytes", 32768);
        checkAnvil = plugin.getConfig().getBoolean(base + "check-anvil", true);
        checkBooks = plugin.getConfig().getBoolean(base + "check-books", true);
        alertStaff = plugin.getConfig().getBoolean(base + "alert-staff", true);
        // A negative cooldown is clamped to 0, which sends a chat alert on every report.
        alertCooldownSeconds = Math.max(0, plugin.getConfig().getInt(base + "alert-cooldown-seconds", 30));

        if (enabled) {
            // A byte limit of 0 or below is shown as "off", matching the maxNbtBytes > 0 guard in
            // inspect.
            plugin.getLogger().info("Anti-Crash Item Limits enabled (action: "
                    + action.name().toLowerCase(Locale.ROOT) + ", max NBT: "
                    + (maxNbtBytes > 0 ? maxNbtBytes + " bytes" : "off") + ").");
        }
    }

    /**
     * LOWEST priority runs this among the first handlers, so later listeners see the trimmed stack
     * or the cancelled spawn.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        if (!enabled) return;
        Item item = event.getEntity();
        ItemStack stack = item.getItemStack();
        // A stack without meta has none of the checked fields, so it cannot break any limit.
        if (stack == null || !stack.hasItemMeta()) return;

        List<String> violations = inspect(stack);
        if (violations.isEmpty()) return;

        Location loc = item.getLocation();
        // Builds a location label such as "world 10,64,-3" from the block coordinates.
        String where = loc.getWorld().getName() + " " + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();

        // The default branch handles STRIP.
        switch (action) {
            case LOG_ONLY -> report("drop", stack, violations, where, false);
            case CANCEL -> {
                event.setCancelled(true);
                report("drop", stack, violations, where, true);
            }
            default -> {
                ItemStack stripped = strip(stack);
                // The cut-down copy is checked again because strip reduces neither the enchantment
                // count, nor the container nesting, nor the contents that drive serialized size.
                // It also gets the byte check it skipped when cheaper checks failed on the
                // original.
                if (!inspect(stripped).isEmpty()) {
                    // Stripping could not bring the item within the limits: block it outright.
                    event.setCancelled(true);
                    report("drop", stack, violations, where, true);
                } else {
                    // The entity receives the trimmed clone; the untouched original is still
                    // passed to report, so the log names its violations.
                    item.setItemStack(stripped);
                    report("drop", stack, violations, where, false);
                }
            }
        }
    }

    /**
     * HIGHEST priority sees the result after most other listeners have set it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        if (!enabled || !checkAnvil || maxDisplayNameLength <= 0) return;
        ItemStack result = event.getResult();
        if (result == null || !result.hasItemMeta()) return;
        ItemMeta meta = result.getItemMeta();
        String name = meta.getDisplayName();
        // Length counts UTF-16 chars, colour codes included; with limit 128 a 200-char name is cut
        // to its first 128 chars.
        if (name == null || name.length() <= maxDisplayNameLength) return;

        if (action == Action.CANCEL) {
            // A null result leaves the anvil output slot empty, so nothing can be taken.
            event.setResult(null);
        } else if (action != Action.LOG_ONLY) {
            meta.setDisplayName(name.substring(0, maxDisplayNameLength));
            result.setItemMeta(meta);
            event.setResult(result);
        }
        // The player's name stands in the location slot of the report line.
        report("anvil rename", result,
                Collections.singletonList("display-name " + name.length() + " > " + maxDisplayNameLength),
                event.getView().getPlayer().getName(), action == Action.CANCEL);
    }

    /**
     * Only page count and page length are checked here, not the other item limits.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEditBook(PlayerEditBookEvent event) {
        if (!enabled || !checkBooks) return;
        BookMeta meta = event.getNewBookMeta();
        List<String> violations = inspectBook(meta);
        if (violations.isEmpty()) return;

        Player player = event.getPlayer();
        if (action == Action.CANCEL) {
            event.setCancelled(true);
        } else if (action != Action.LOG_ONLY) {
            // trimBook edits the event's meta in place and returns it, and the event is then given
            // that meta.
            event.setNewBookMeta(trimBook(meta));
        }
        // No stack is passed, so report labels the type "BOOK".
        report("signed book", null, violations, player.getName(), action == Action.CANCEL);
    }

    /**
     * Every limit the item breaks, described for the log. An empty list means the item is
     * fine.
     */
    public List<String> inspect(ItemStack stack) {
        List<String> violations = new ArrayList<>();
        // Returns an empty, mutable list rather than null for stacks without meta.
        if (stack == null || !stack.hasItemMeta()) return violations;
        ItemMeta meta = stack.getItemMeta();

        if (maxDisplayNameLength > 0 && meta.hasDisplayName()) {
            int len = meta.getDisplayName().length();
            if (len > maxDisplayNameLength) {
                violations.add("display-name " + len + " > " + maxDisplayNameLength);
            }
        }
        if (meta.hasLore()) {
            List<String> lore = meta.getLore();
            if (maxLoreLines > 0 && lore.size() > maxLoreLines) {
                violations.add("lore-lines " + lore.size() + " > " + maxLoreLines);
            }
            if (maxLoreLineLength > 0) {
                for (String line : lore) {
                    if (line != null && line.length() > maxLoreLineLength) {
                        violations.add("lore-line " + line.length() + " > " + maxLoreLineLength);
                        // Only the first overlong line is reported, to keep the log entry short.
                        break;
                    }
                }
            }
        }
        Map<Enchantment, Integer> enchants = meta.getEnchants();
        if (maxEnchantments > 0 && enchants.size() > maxEnchantments) {
            violations.add("enchantments " + enchants.size() + " > " + maxEnchantments);
        }
        if (maxEnchantmentLevel > 0) {
            for (Integer level : enchants.values()) {
                if (level != null && level > maxEnchantmentLevel) {
                    violations.add("enchantment-level " + level + " > " + maxEnchantmentLevel);
                    break;
                }
            }
        }
        // Book checks run for any BookMeta, so a dropped book is measured the same way as an
        // edited one.
        if (meta instanceof BookMeta book) {
            violations.addAll(inspectBook(book));
        }
        if (maxContainerNesting > 0) {
            // Example: a shulker box holding a shulker box gives depth 2, which passes the default
            // limit of 2; a third level gives 3.
            int depth = containerDepth(stack, 0);
            if (depth > maxContainerNesting) {
                violations.add("container-nesting " + depth + " > " + maxContainerNesting);
            }
        }
        // The serialized size is only measured when no cheaper check has failed.
        if (maxNbtBytes > 0 && violations.isEmpty()) {
            int size = serializedSize(stack);
            if (size > maxNbtBytes) {
                violations.add("nbt-bytes " + size + " > " + maxNbtBytes);
            }
        }
        return violations;
    }

    private List<String> inspectBook(BookMeta book) {
        List<String> violations = new ArrayList<>();
        // A null meta or a book without pages yields no violations.
        if (book == null || !book.hasPages()) return violations;
        List<String> pages = book.getPages();
        if (maxBookPages > 0 && pages.size() > maxBookPages) {
            violations.add("book-pages " + pages.size() + " > " + maxBookPages);
        }
        if (maxBookPageLength > 0) {
            for (String page : pages) {
                if (page != null && page.length() > maxBookPageLength) {
                    violations.add("book-page " + page.length() + " > " + maxBookPageLength);
                    break;
                }
            }
        }
        return violations;
    }

    /**
     * Depth of block-container nesting inside the item: each item whose block state is a
     * container counts one level. Descent stops once the limit is exceeded.
     */
    private int containerDepth(ItemStack stack, int depth) {
        // Once depth passes the limit the exact value no longer matters, so recursion stops and
        // returns it.
        if (depth > maxContainerNesting || stack == null || !stack.hasItemMeta()) return depth;
        ItemMeta meta = stack.getItemMeta();
        if (!(meta instanceof BlockStateMeta bsm) || !bsm.hasBlockState()) return depth;
        BlockState state = bsm.getBlockState();
        if (!(state instanceof Container container)) return depth;

        // This item counts as one level whether or not it holds anything.
        int deepest = depth + 1;
        for (ItemStack content : container.getInventory().getContents()) {
            if (content == null) continue;
            // Trace: outer box at 0 gives deepest 1; the inner box is called with 1 and gives 2; a
            // plain block inside it has no container meta and returns 2, so the result is 2.
            deepest = Math.max(deepest, containerDepth(content, depth + 1));
            // Stops scanning sibling slots as soon as the limit is exceeded.
            if (deepest > maxContainerNesting) break;
        }
        return deepest;
    }

    /** Serialized size of the item in bytes. */
    private int serializedSize(ItemStack stack) {
        // Java serialization of the stack into memory; the count includes the object stream header
        // and its framing, not only the item data.
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(stack);
            out.flush();
            return bytes.size();
        } catch (Throwable e) {
            // A failed measurement counts as size 0 so it does not break the drop.
            plugin.debugLog("[AntiCrash] Could not measure " + stack.getType() + ": " + e);
            // Returning 0 lets the byte check pass, so a stack that cannot be measured is never
            // blocked for size.
            return 0;
        }
    }

    /** A copy of the item with everything above the per-field limits cut off. */
    private ItemStack strip(ItemStack original) {
        // Works on a clone so the original stack stays intact for reporting.
        ItemStack copy = original.clone();
        ItemMeta meta = copy.getItemMeta();
        if (meta == null) return copy;

        if (maxDisplayNameLength > 0 && meta.hasDisplayName()
                && meta.getDisplayName().length() > maxDisplayNameLength) {
            meta.setDisplayName(meta.getDisplayName().substring(0, maxDisplayNameLength));
        }
        if (meta.hasLore()) {
            // Copies lore into a mutable list before trimming.
            List<String> lore = new ArrayList<>(meta.getLore());
            if (maxLoreLines > 0 && lore.size() > maxLoreLines) {
                // The sublist is copied so it no longer depends on the larger list.
                lore = new ArrayList<>(lore.subList(0, maxLoreLines));
            }
            if (maxLoreLineLength > 0) {
                for (int i = 0; i < lore.size(); i++) {
                    String line = lore.get(i);
                    if (line != null && line.length() > maxLoreLineLength) {
                        lore.set(i, line.substring(0, maxLoreLineLength));
                    }
                }
            }
            meta.setLore(lore);
        }
        // Levels are clamped rather than removed, e.g. 1000 becomes 255. Removing and re-adding
        // with ignoreLevelRestriction true allows levels above vanilla maximums. The enchantment
        // count is left as is.
        if (maxEnchantmentLevel > 0) {
            // Iterates a copy of the entries because the loop changes the meta's enchantments.
            for (Map.Entry<Enchantment, Integer> entry : new ArrayList<>(meta.getEnchants().entrySet())) {
                if (entry.getValue() != null && entry.getValue() > maxEnchantmentLevel) {
                    meta.removeEnchant(entry.getKey());
                    meta.addEnchant(entry.getKey(), maxEnchantmentLevel, true);
                }
            }
        }
        if (meta instanceof BookMeta book) {
            // trimBook also cuts the book's pages before the meta is stored on the clone.
            copy.setItemMeta(trimBook(book));
        } else {
            copy.setItemMeta(meta);
        }
        return copy;
    }

    /**
     * Mutates and returns the given meta. Example: 150 pages with limit 100 keeps pages 1 to 100,
     * then cuts each page longer than the page-length limit.
     */
    private BookMeta trimBook(BookMeta book) {
        if (!book.hasPages()) return book;
        List<String> pages = new ArrayList<>(book.getPages());
        if (maxBookPages > 0 && pages.size() > maxBookPages) {
            pages = new ArrayList<>(pages.subList(0, maxBookPages));
        }
        if (maxBookPageLength > 0) {
            for (int i = 0; i < pages.size(); i++) {
                String page = pages.get(i);
                if (page != null && page.length() > maxBookPageLength) {
                    pages.set(i, page.substring(0, maxBookPageLength));
                }
            }
        }
        book.setPages(pages);
        return book;
    }

    /**
     * Records the violation in the log and, rate-limited, alerts staff in chat.
     */
    private void report(String context, ItemStack stack, List<String> violations, String where, boolean blocked) {
        // Book edits pass no stack, hence the fixed "BOOK" label.
        String type = stack == null ? "BOOK" : stack.getType().name();
        String line = "[AntiCrash] " + (blocked ? "blocked" : "trimmed") + " " + type
                + " (" + context + " @ " + where + "): " + String.join(", ", violations);
        plugin.getLogger().warning(line);
        // Writes the same line to the plugin's own log as well as the server logger.
        plugin.writeToLog(line);

        if (!alertStaff) return;
        blockedSinceLastAlert++;
        long now = System.currentTimeMillis();
        // With a 30 s cooldown, reports at 0 s, 10 s, 20 s and 31 s produce two alerts: one at 0 s
        // and one at 31 s that reports 3 items.
        if (now - lastAlert < alertCooldownSeconds * 1000L) return;
        lastAlert = now;
        String message = "" + ChatColor.RED + "[ClearLag] " + ChatColor.GRAY + "Anti-Crash: "
                + ChatColor.WHITE + blockedSinceLastAlert + ChatColor.GRAY + " oversized item(s),"
                + " last: " + ChatColor.WHITE + type + ChatColor.GRAY + " (" + String.join(", ", violations) + ")";
        blockedSinceLastAlert = 0;
        for (CommandSender sender : Bukkit.getOnlinePlayers()) {
            // Either the alert permission or the plugin's all-permission receives the message.
            if (sender.hasPermission(ALERT_PERMISSION) || sender.hasPermission("clearlag.all")) {
                sender.sendMessage(message);
            }
        }
    }
}
