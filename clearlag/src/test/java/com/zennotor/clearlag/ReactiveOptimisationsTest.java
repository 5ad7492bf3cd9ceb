/*
 * Checks features that react to world events or to measured TPS: leaf decay, TNT drops,
 * oversized-item checks, villager AI freezing, AFK simulation distance and dynamic view distance.
 * Each test drives the server through console commands. Most assertions read back block counts,
 * command answers, player messages or entity state, and waitFor allows several ticks for the tasks
 * to act. Several tests restart the plug-in with one setting switched to show the feature's effect
 * going away.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Insta leaf decay, TNT without drops, anti-crash checks, villager throttle, AFK simulation, view distance. */
class ReactiveOptimisationsTest extends StandInTest {
    /**
     * The region spans 6 × 5 × 5 = 150 blocks: x 50–55, y 70–74, z 50–54. Every expected count
     * below adds up to 150.
     */
    private static final String LEAVES = "blocks world 50 70 50 55 74 54";

    @Test
    void leafDecaySpreadsThroughLooseLeavesOnly() throws Exception {
        start();
        player("Alex", false);
        // The setblock fills x 50–54 with 125 leaves and leaves the x = 55 column as 25 air. The
        // single leaf Alex places there must survive, so 149 air and 1 leaf remain once decay has
        // spread.
        console("setblock world 50 70 50 54 74 54 oak_leaves");
        console("place Alex oak_leaves 55 70 50");
        console("decay world 50 70 50");
        assertTrue(waitFor(20, () -> console(LEAVES).equals(List.of("Blocks: {AIR=149, OAK_LEAVES=1}"))));
        // A tree: its leaves know their distance to the log; once the log is broken they decay.
        console("setblock world 50 70 50 54 74 54 oak_leaves");
        // The four logs replace leaves. After the bottom one breaks, the count is 24 + 1 = 25 air,
        // 3 logs and 125 − 4 + 1 = 122 leaves, which stay because the logs still hold them.
        console("setblock world 52 70 52 52 73 52 oak_log");
        waitTicks(10);
        console("break Alex 52 70 52");
        waitTicks(20);
        assertConsole(LEAVES, "Blocks: {AIR=25, OAK_LOG=3, OAK_LEAVES=122}");
        // Breaking the remaining logs leaves no log for the leaves to reach, so all the set leaves
        // decay and only the placed one remains.
        console("break Alex 52 73 52");
        console("break Alex 52 72 52");
        console("break Alex 52 71 52");
        assertTrue(waitFor(40, () -> console(LEAVES).equals(List.of("Blocks: {AIR=149, OAK_LEAVES=1}"))),
                console(LEAVES).toString());

        // With insta decay off, most of the leaves are still there 5 ticks after the decay
        // command.
        restart("insta-leaf-decay.enabled", false);
        console("setblock world 50 70 50 54 74 54 oak_leaves");
        console("decay world 50 70 50");
        waitTicks(5);
        assertConsole(LEAVES, "Blocks: {AIR=26, OAK_LEAVES=124}");
    }

    @Test
    void tntExplosionsDropNothingUnlessSwitchedOff() throws Exception {
        start();
        // Each blast removes 33 stone blocks; TNT drops nothing, while a creeper's blast still
        // drops items.
        assertEquals(List.of("TNT exploded: 33 block(s) destroyed, 0 dropped"), explode("tnt"));
        assertEquals(List.of("CREEPER exploded: 33 block(s) destroyed, 11 dropped"), explode("creeper"));
        restart("optimizations.tnt-no-drops", false);
        assertEquals(List.of("TNT exploded: 33 block(s) destroyed, 8 dropped"), explode("tnt"));
    }

    @Test
    void antiCrashTrimsOrCancelsOversizedItemsAndAlertsStaff() throws Exception {
        // Oversized items are trimmed by default, as the answers show: a 40-character name comes
        // out as 16, and a 5-page book as 3.
        start("anti-crash-items.enabled", true, "anti-crash-items.max-display-name-length", 16,
                "anti-crash-items.max-book-pages", 3);
        StandInPlayer mod = player("Mod", false, "clearlag.anticrash.alert");
        player("Alex", false);
        assertTrue(console("toss Alex diamond_sword 40").get(0).startsWith(
                "Alex tossed DIAMOND_SWORD named with 16 character(s)"));
        assertConsole("anvil Alex diamond_sword 40", "Anvil result: DIAMOND_SWORD named with 16 character(s)");
        assertConsole("book Alex 5 10", "The book has 3 page(s), the longest 10 character(s)");
        // The staff member receives exactly one alert, naming the tossed sword whose name was 40
        // characters against a limit of 16.
        assertEquals(List.of("[ClearLag] Anti-Crash: 1 oversized item(s), last: DIAMOND_SWORD (display-name 40 > 16)"),
                mod.messages());

        // In cancel mode, a 17-character name is refused and 16 is allowed, so the limit is
        // inclusive. The anvil gives no result, and a 4-page book edit over the 3-page limit is
        // cancelled.
        restart("anti-crash-items.action", "cancel");
        // The player is added again after the restart.
        player("Alex", false);
        assertConsole("toss Alex diamond_sword 17", "The item spawn was cancelled");
        assertTrue(console("toss Alex diamond_sword 16").get(0).startsWith("Alex tossed"));
        assertConsole("anvil Alex diamond_sword 40", "Anvil result: none");
        assertConsole("book Alex 4 10", "The book edit was cancelled");
    }

    @Test
    void villagersFarFromPlayersLoseTheirAiUntilAPlayerComesOrInteracts() throws Exception {
        // With a 16-block radius, the villager at (100, 100) is far from the player and the one at
        // (5, 5) is near.
        start("villager-optimization.enabled", true, "villager-optimization.activation-radius", 16,
                "villager-optimization.check-interval-seconds", 1);
        player("Alex", false);
        Mob far = (Mob) spawn(EntityType.VILLAGER, 100, 64, 100, 1).get(0);
        Mob near = (Mob) spawn(EntityType.VILLAGER, 5, 64, 5, 1).get(0);
        assertTrue(waitFor(140, () -> !far.isAware()));
        assertTrue(near.isAware());
        // An interaction wakes the far villager at once, and the next check freezes it again.
        // Moving to (100, 64, 90), 10 blocks away, wakes it through the radius.
        console("interact Alex " + far.getUniqueId());
        assertTrue(far.isAware());
        assertTrue(waitFor(40, () -> !far.isAware()));
        console("player move Alex world 100 64 90");
        assertTrue(waitFor(40, far::isAware));

        // Frozen in a chunk that is unloaded when the feature is switched off: woken when the chunk loads.
        console("player move Alex world 5 64 5");
        assertTrue(waitFor(40, () -> !far.isAware()));
        // 100 / 16 puts the villager in chunk (6, 6). It is unloaded while frozen, the feature is
        // turned off by reload, and loading the chunk must wake it.
        console("chunk unload world 6 6");
        editConfig("villager-optimization.enabled", false);
        console("cl reload");
        console("chunk load world 6 6");
        // The villager is looked up again by UUID among the world's entities, because after the
        // chunk reload it may be a different object from far.
        assertTrue(sync(() -> ((Mob) server.getWorld("world").getEntities().stream()
                .filter(entity -> entity.getUniqueId().equals(far.getUniqueId())).findFirst().orElseThrow()).isAware()));
    }

    @Test
    void idlePlayersGetTheAfkSimulationDistanceUntilTheyMove() throws Exception {
        // After 1 s idle the simulation distance drops to 2 with an AFK title, and a move restores
        // 10 at once with a welcome-back title.
        start("player-activity-simulation.enabled", true, "player-activity-simulation.afk-timeout-seconds", 1);
        StandInPlayer alex = player("Alex", false);
        assertTrue(waitFor(100, () -> alex.getSimulationDistance() == 2));
        assertTrue(alex.messages().contains("[title] You are now AFK | "), alex.messages().toString());
        console("player move Alex world 3 64 3");
        assertEquals(10, alex.getSimulationDistance());
        assertTrue(alex.messages().contains("[title] Welcome back! | "), alex.messages().toString());
    }

    @Test
    void viewDistanceFollowsTheTps() throws Exception {
        // 70 ms per tick gives about 1000 / 70 ≈ 14 TPS, which falls under the "15 -> 6" threshold
        // but not "5 -> 2". Without lag the view distance returns to 10.
        start("dynamic-view-distance.thresholds", List.of("15 -> 6", "5 -> 2"));
        // 70 ms ticks give about 14 TPS.
        console("lag 70");
        assertTrue(waitFor(150, () -> server.getWorld("world").getViewDistance() == 6));
        console("lag 0");
        assertTrue(waitFor(150, () -> server.getWorld("world").getViewDistance() == 10));
    }

    /**
     * The 5 × 5 × 5 stone cube is rebuilt around (2, 62, 2) before each blast, so every explosion
     * meets the same blocks.
     */
    private List<String> explode(String type) {
        console("setblock world 0 60 0 4 64 4 stone");
        return console("explode " + type + " world 2 62 2");
    }
}
