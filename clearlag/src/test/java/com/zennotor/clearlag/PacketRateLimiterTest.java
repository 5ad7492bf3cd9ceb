package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** With ProtocolLib, the packet rate limiter warns, blocks and kicks a player past the configured rate. */
class PacketRateLimiterTest extends StandInTest {
    private static final String WARN = "You are sending packets too fast!";

    @Test
    void warnsBlocksAndKicks() throws Exception {
        with.add("ProtocolLib");
        start("packet-rate-limiter.enabled", true, "packet-rate-limiter.max-packets-per-second", 20,
                "packet-rate-limiter.kick-threshold", 4, "packet-rate-limiter.block-duration-seconds", 1);
        StandInPlayer alex = player("Alex", true);
        StandInPlayer steve = player("Steve", false);

        // An op has clearlag.packetlimit.bypass: not counted.
        assertEquals(List.of("[ProtocolLib] Alex sent 100 POSITION packet(s), 0 cancelled"), packets("Alex", 100));
        // A count equal to the maximum is allowed.
        packets("Steve", 19);
        assertEquals("[ProtocolLib] Steve sent 1 POSITION packet(s), 0 cancelled", nextWindow("Steve"));
        assertEquals(List.of(), steve.messages());
        for (int violation = 1; violation <= 3; violation++) {
            packets("Steve", 30);
            nextWindow("Steve");
        }
        // The third violation blocks for 1 s: packets are dropped meanwhile.
        assertEquals(List.of("[ProtocolLib] Steve sent 5 POSITION packet(s), 5 cancelled"), packets("Steve", 5));
        assertEquals(List.of(WARN, WARN, WARN, "You are blocked for 1 seconds for sending too many packets."),
                steve.messages());
        Thread.sleep(1100);
        // The first packet after the block closes an old window of 1; the next window holds 30.
        packets("Steve", 30);
        nextWindow("Steve");

        // The kick runs on the server thread, after the packet that earned it.
        assertTrue(waitUntil(() -> !steve.isOnline(), 2));
        assertEquals(List.of(WARN, "[kicked] Kicked for sending too many packets."),
                steve.messages().subList(4, steve.messages().size()));
        assertFalse(steve.isOnline());
        assertEquals(List.of("[PacketLimiter] Steve sent 31 packets/s (max 20, violation 1).",
                "[PacketLimiter] Steve sent 31 packets/s (max 20, violation 2).",
                "[PacketLimiter] Steve sent 31 packets/s (max 20, violation 3).",
                "[PacketLimiter] Steve sent 30 packets/s (max 20, violation 4).",
                "[PacketLimiter] Steve was kicked for packet spam."), alex.messages());
    }

    @Test
    void reloadKeepsOneListenerAndSwitchingOffStopsIt() throws Exception {
        with.add("ProtocolLib");
        start("packet-rate-limiter.enabled", true, "packet-rate-limiter.max-packets-per-second", 20);
        StandInPlayer alex = player("Alex", true);
        StandInPlayer steve = player("Steve", false);
        console("cl reload");
        console("cl reload");
        packets("Steve", 30);
        nextWindow("Steve");
        assertEquals(List.of(WARN), steve.messages());
        assertEquals(List.of("[PacketLimiter] Steve sent 31 packets/s (max 20, violation 1)."), alex.messages());

        editConfig("packet-rate-limiter.enabled", false);
        console("cl reload");
        packets("Steve", 30);
        nextWindow("Steve");
        assertEquals(List.of(WARN), steve.messages());

        with.remove("ProtocolLib");
        restart("packet-rate-limiter.enabled", true);
        assertTrue(log.contains("WARNING [ClearLag] [PacketRateLimiter] ProtocolLib is not installed! Packet Rate Limiting has been DISABLED."),
                log.toString());
    }

    /** `packets <player> POSITION <count>` on the console; returns the console's answer. */
    private List<String> packets(String player, int count) {
        return console("packets " + player + " POSITION " + count);
    }

    /** Waits until the limiter's one-second window has passed, then sends the one packet that has it evaluated. */
    private String nextWindow(String player) throws InterruptedException {
        Thread.sleep(1100);
        return packets(player, 1).get(0);
    }
}
