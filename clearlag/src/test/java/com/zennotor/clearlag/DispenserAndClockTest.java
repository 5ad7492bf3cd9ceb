/*
 * Exercises two limiters through console commands that place blocks, fire dispensers and pulse
 * redstone, and then read back the reported counts. The dispenser test shows a per-position count
 * that resets after a second. The clock test shows that only a chunk above the threshold is paused
 * and that a nearby op is warned.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The dispenser limiter with its per-second reset, and the fast redstone clock detector. */
class DispenserAndClockTest extends StandInTest {

    @Test
    void dispensersAreLimitedPerSecondAndBlockedForAWhile() throws Exception {
        start("dispenser-limiter.enabled", true, "dispenser-limiter.max-per-second", 2,
                "dispenser-limiter.block-duration-ticks", 10);
        console("setblock world 10 64 10 dispenser");
        console("setblock world 20 64 10 dropper");
        // With a limit of 2 per second, only 2 of 3 attempts go through.
        assertConsole("dispense world 10 64 10 3", "At world 10 64 10: dispensed 2 of 3 time(s)");
        // The dispenser is now blocked, so a fourth attempt in the same second does nothing.
        assertConsole("dispense world 10 64 10", "At world 10 64 10: dispensed 0 of 1 time(s)");
        // The dropper keeps its own count, so both of its attempts go through.
        assertConsole("dispense world 20 64 10 2", "At world 20 64 10: dispensed 2 of 2 time(s)");
        // 21 ticks is past one second (20 ticks) and past the 10-tick block, so the dispenser may
        // fire again.
        waitTicks(21);
        assertConsole("dispense world 10 64 10", "At world 10 64 10: dispensed 1 of 1 time(s)");
        assertConsole("dispense world 20 64 10 2", "At world 20 64 10: dispensed 2 of 2 time(s)");
    }

    @Test
    void aChunkClockingPastTheThresholdIsPausedAndNearbyStaffWarned() throws Exception {
        start("optimizations.fast-clock-detector.threshold-per-second", 5);
        // The op stands at x 610, which is chunk 38, ten blocks beside the clocking chunk.
        StandInPlayer op = server.addPlayer("Op", true, List.of(), new Location(server.getWorld("world"), 610, 64,
                600));
        // 6 updates beat the threshold of 5.
        console("redstone world 600 64 600 15 6");
        // 5 updates only reach the threshold and do not pass it.
        console("redstone world 700 64 700 15 5");
        waitTicks(21);
        // In the paused chunk the new update is held at the old current.
        assertConsole("redstone world 600 64 600 15",
                "Redstone at world 600 64 600: 1 update(s), 1 held at the old current; current now 0");
        // The chunk with exactly 5 updates was not paused, so nothing is held.
        assertConsole("redstone world 700 64 700 0",
                "Redstone at world 700 64 700: 1 update(s), 0 held at the old current; current now 0");
        // 600 / 16 = 37.5, floored to chunk 37 on both axes.
        assertTrue(op.messages().contains("[ClearLag] Fast redstone clock detected in chunk 37, 37; redstone there is"
                + " paused."), op.messages().toString());
    }
}
