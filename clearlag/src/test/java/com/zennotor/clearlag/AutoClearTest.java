/*
 * Drives the auto-clear cycle on a simulated server and checks what players receive, which
 * entities stay, the effects played in the world and the entries written to log.yml. Each test
 * starts the plugin through startWith with a short interval and extra key/value config pairs, and
 * places mobs and dropped items through the helpers. It then blocks in awaitClear until a player's
 * chat shows one more success line, so the assertions always run after a finished cycle. clears
 * matches that line by its suffix, so awaitClear and every test depend on that wording.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInWorld;

/** The auto-clear cycle with its countdown, preferences, skip-if-empty, time rules and world profiles. */
class AutoClearTest extends StandInTest {
    /**
     * The countdown sound as it appears in a player's message list, once per countdown step.
     */
    private static final String PLING = "[sound] BLOCK_NOTE_BLOCK_PLING";

    /** Starts with a short cycle, no update check and no AI optimisation (it removes mobs by itself). */
    private void startWith(int interval, List<Integer> countdownAt, Object... overrides) throws IOException {
        // Keys and values alternate in one flat list, with the defaults first and the caller's
        // pairs after them; an ArrayList is needed because addAll on the immutable List.of result
        // would throw.
        List<Object> all = new ArrayList<>(List.of("auto-updater.enabled", false,
                "optimizations.ai-optimization.enabled", false, "auto-clear.interval-seconds", interval,
                "countdown-messages-at", countdownAt));
        all.addAll(List.of(overrides));
        start(all.toArray());
    }

    private StandInWorld world(String name) {
        return server.world(name);
    }

    /**
     * Items land at height 64 in the named world; one call makes a single item entity whose stack
     * holds the whole amount.
     */
    private void drop(String world, Material material, int amount, double x, double z) {
        server.drop(material, amount, new Location(world(world), x, 64, z));
    }

    private void spawnIn(String world, EntityType type, int count) {
        server.spawn(type, new Location(world(world), 5, 64, 5), count, SpawnReason.NATURAL);
    }

    /**
     * Counts by exact type in one world, so items, mobs and players are told apart.
     */
    private long count(String world, EntityType type) {
        return world(world).getEntities().stream().filter(e -> e.getType() == type).count();
    }

    private static long clears(StandInPlayer player) {
        return player.messages().stream().filter(m -> m.endsWith("entities have been cleared.")).count();
    }

    /** Waits for the player's next "... have been cleared." (a cycle takes interval + 1 real seconds). */
    private void awaitClear(StandInPlayer player) {
        // The count is taken before waiting, so a success line that is already present does not
        // end the wait; on a timeout the assertion prints everything the player received.
        long before = clears(player);
        assertTrue(waitUntil(() -> clears(player) > before, 200), player.messages().toString());
    }

    @Test
    void cycleCountsDownClearsWithEffectsAndLogs() throws Exception {
        // A 6 s interval with steps at 5 and 1: the 10 stone in one stack plus 2 zombies give the
        // 12 in the success line, because the count sums stack amounts.
        startWith(6, List.of(5, 1));
        StandInPlayer steve = player("Steve", false);
        spawn(EntityType.ZOMBIE, 5, 64, 5, 2);
        drop("world", Material.STONE, 10, 3, 3);

        assertTrue(waitUntil(() -> !steve.messages().isEmpty(), 200));
        // The tick of the first message, the "5 seconds" step, is the reference for the timing
        // check.
        long announced = server.getCurrentTick();
        awaitClear(steve);
        // One countdown step per second (20 ticks): five steps from "5" to the clear.
        long ticks = server.getCurrentTick() - announced;
        // Five seconds of 20 ticks give 100 ticks; 95 to 115 leaves room for scheduling jitter.
        assertTrue(ticks >= 95 && ticks <= 115, ticks + " ticks");
        assertEquals(List.of("[ClearLag] Entities will be cleared in 5 seconds!", PLING,
                "[ClearLag] Entities will be cleared in 1 seconds!", PLING,
                "[ClearLag] 12 entities have been cleared.", "[sound] ENTITY_PLAYER_LEVELUP"), steve.messages());
        // Only the player survives the clear: both zombies and the item are gone.
        assertEquals(List.of(steve.player()), world("world").getEntities());
        // A flame particle marks the removed zombies' spot at 5 64 5 and a pickup sound the item's
        // spot at 3 64 3.
        assertTrue(world("world").effects().containsAll(List.of("particle FLAME x5 5 64 5",
                "sound ENTITY_ITEM_PICKUP 3 64 3")), world("world").effects().toString());
        List<String> logs = YamlConfiguration.loadConfiguration(new File(dataFolder(), "log.yml"))
                .getStringList("logs");
        // Only the newest entry is checked, and it splits the 12 into 10 items and 2 entities.
        assertTrue(logs.get(logs.size() - 1)
                .endsWith("Clear executed (auto). 12 entities removed (10 items, 2 entities)."), logs.toString());
    }

    @Test
    void messagesFollowLocationTogglesAndBroadcastWorlds() throws Exception {
        // Broadcasts are limited to "world", so the player placed in world_nether gets nothing.
        startWith(2, List.of(1), "messages.broadcast-worlds", List.of("world"));
        StandInPlayer chat = player("Chat", false);
        StandInPlayer title = player("Title", false, "clearlag.togglemessage");
        StandInPlayer bar = player("Bar", false, "clearlag.togglemessage");
        StandInPlayer muted = player("Muted", false, "clearlag.togglemessages");
        StandInPlayer silent = player("Silent", false, "clearlag.togglesound");
        StandInPlayer away = server.addPlayer("Away", false, List.of(), new Location(world("world_nether"), 0, 64, 0));
        // One togglemessage moves a player from chat to the title, a second moves on to the action
        // bar, as the assertions below show.
        server.playerCommand(title, "cl togglemessage");
        server.playerCommand(bar, "cl togglemessage");
        server.playerCommand(bar, "cl togglemessage");
        server.playerCommand(muted, "cl togglemessages");
        server.playerCommand(silent, "cl togglesound");
        List<StandInPlayer> all = List.of(chat, title, bar, muted, silent, away);
        // The replies to the toggle commands are dropped, so each list holds only output from the
        // cycle.
        all.forEach(p -> p.messages().clear());

        awaitClear(chat);
        // One more tick after the chat player's clear so every player's output from the same cycle
        // has arrived.
        waitTicks(1);
        String countdown = "Entities will be cleared in 1 seconds!";
        String success = "0 entities have been cleared.";
        assertEquals(List.of("[ClearLag] " + countdown, PLING, "[ClearLag] " + success, "[sound] ENTITY_PLAYER_LEVELUP"),
                chat.messages());
        // The success title has an empty first part, hence the two spaces before the bar; sounds
        // are filtered out because only the text placement is compared here.
        assertEquals(List.of("[title] ClearLag | " + countdown, "[title]  | " + success), title.messages().stream()
                .filter(m -> !m.startsWith("[sound]")).toList());
        assertEquals(List.of("[actionbar] " + countdown, "[actionbar] " + success), bar.messages().stream()
                .filter(m -> !m.startsWith("[sound]")).toList());
        // Without messages the countdown sound still plays; the success sound goes with its message.
        assertEquals(List.of(PLING), muted.messages());
        // The sound toggle drops both sounds but keeps both messages.
        assertEquals(List.of("[ClearLag] " + countdown, "[ClearLag] " + success), silent.messages());
        assertEquals(List.of(), away.messages());
    }

    @Test
    void skipIfEmptyAnnouncesAndClearsOnlyFromMinEntities() throws Exception {
        // Debug mode makes the skip reason appear in the log, which is the only sign that a cycle
        // was skipped.
        startWith(1, List.of(1), "debug-mode", true, "auto-clear.skip-if-empty.enabled", true,
                "auto-clear.skip-if-empty.min-entities", 2);
        StandInPlayer steve = player("Steve", false);
        drop("world", Material.STONE, 5, 3, 3);
        assertTrue(waitUntil(() -> log.stream().anyMatch(l -> l.contains("Auto-clear cycle skipped - fewer than 2")),
                100), log.toString());
        // The five stones are one item entity, below the minimum of 2, so the item stays and no
        // countdown is sent.
        assertEquals(1, count("world", EntityType.ITEM));
        assertTrue(steve.messages().isEmpty(), steve.messages().toString());

        // A second item entity reaches the minimum; the success line then reports 5 + 1 = 6
        // because it counts stack amounts, not entities.
        drop("world", Material.DIRT, 1, 3, 3);
        awaitClear(steve);
        assertEquals(List.of("[ClearLag] Entities will be cleared in 1 seconds!", PLING,
                "[ClearLag] 6 entities have been cleared.", "[sound] ENTITY_PLAYER_LEVELUP"), steve.messages());
        assertEquals(0, count("world", EntityType.ITEM));
    }

    @Test
    void timeRulesPickDayNightAndEventSettings() throws Exception {
        // Days keep items and nights keep mobs, so which of the two goes depends on the world time
        // at each clear.
        startWith(1, List.of(), "auto-clear.time-rules.enabled", true, "auto-clear.time-rules.day.clear-items", false,
                "auto-clear.time-rules.night.clear-entities", false);
        StandInPlayer steve = player("Steve", false);
        spawn(EntityType.ZOMBIE, 5, 64, 5, 1);
        drop("world", Material.STONE, 1, 3, 3);
        awaitClear(steve);
        // At the starting time the day rule applies: the zombie goes and the stone stays.
        assertEquals(List.of(0L, 1L), List.of(count("world", EntityType.ZOMBIE), count("world", EntityType.ITEM)));

        // Time 14000 makes the night rule apply: the new zombie stays and the stone kept by the
        // day clear now goes.
        world("world").setTime(14000);
        spawn(EntityType.ZOMBIE, 5, 64, 5, 1);
        awaitClear(steve);
        assertEquals(List.of(1L, 0L), List.of(count("world", EntityType.ZOMBIE), count("world", EntityType.ITEM)));

        // Event mode overrides the night settings (event clears both by default).
        console("cl timerules eventon");
        awaitClear(steve);
        assertEquals(0, count("world", EntityType.ZOMBIE));
    }

    @Test
    void worldProfilesDisableLimitAndSpaceOutClears() throws Exception {
        // Common prefix of the per-world profile keys; world names follow it directly.
        String worlds = "auto-clear.per-world-profiles.worlds.";
        // Nether profile off, main world capped at 2 removals, the end keeps items and is cleared
        // at most every 60 s.
        startWith(1, List.of(), "auto-clear.per-world-profiles.enabled", true, worlds + "world_nether.enabled", false,
                worlds + "world.max-removals-per-cycle", 2, worlds + "world_the_end.clear-items", false,
                worlds + "world_the_end.interval-seconds", 60);
        StandInPlayer steve = player("Steve", false);
        spawnIn("world", EntityType.ZOMBIE, 4);
        for (String world : List.of("world_nether", "world_the_end")) {
            spawnIn(world, EntityType.ZOMBIE, 1);
            drop(world, Material.STONE, 1, 3, 3);
        }
        awaitClear(steve);
        // Of the four zombies in the main world only two are removed, as the cap allows.
        assertEquals(2, count("world", EntityType.ZOMBIE));
        assertEquals(List.of(1L, 1L), List.of(count("world_nether", EntityType.ZOMBIE),
                count("world_nether", EntityType.ITEM)));
        assertEquals(List.of(0L, 1L), List.of(count("world_the_end", EntityType.ZOMBIE),
                count("world_the_end", EntityType.ITEM)));

        // The end was cleared less than its 60 seconds ago, so the next cycle leaves it alone.
        spawnIn("world_the_end", EntityType.ZOMBIE, 1);
        // The main world's remaining two zombies go in this cycle, while the end's new zombie
        // stays.
        awaitClear(steve);
        assertEquals(0, count("world", EntityType.ZOMBIE));
        assertEquals(1, count("world_the_end", EntityType.ZOMBIE));
    }

    @Test
    void recentActivityProtectionKeepsOnlyYoungItemsNearPlayers() throws Exception {
        // Items dropped within the last 3 s near a player are kept; the cycle runs every 5 s with
        // one countdown step.
        startWith(5, List.of(1), "auto-clear.recent-activity-protection.enabled", true,
                "auto-clear.recent-activity-protection.window-seconds", 3);
        StandInPlayer steve = player("Steve", false);
        drop("world", Material.STONE, 1, 2, 2);
        // The stone is dropped at the start, so by the clear it is older than the window; the
        // later drops wait for the last countdown step so they are young at the clear.
        assertTrue(waitUntil(() -> steve.messages().stream().anyMatch(m -> m.contains("cleared in 1 seconds")), 200));
        drop("world", Material.DIRT, 1, 2, 2);
        // Gravel far away at 40, 40 is as young as the dirt but is not kept, which shows that
        // nearness also counts.
        drop("world", Material.GRAVEL, 1, 40, 40);
        awaitClear(steve);
        assertEquals(List.of(Material.DIRT), world("world").getEntitiesByClass(Item.class).stream()
                .map(i -> i.getItemStack().getType()).toList());
    }
}
