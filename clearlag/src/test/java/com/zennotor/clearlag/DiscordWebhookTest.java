/*
 * Checks the Discord webhook. An HTTPS receiver is started first, and the plug-in is pointed at it
 * with reports every second and a low TPS threshold. Each test then waits for JSON bodies to
 * arrive. waitForPost parses every received body, and embedField reads embed fields by name. The
 * disabled run checks that nothing arrives at all.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Optional;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Clear messages, TPS warnings, snapshot embeds and the periodic report are posted to the Discord webhook. */
class DiscordWebhookTest extends StandInTest {

    @Test
    void clearWarningSnapshotAndReportArePosted() throws Exception {
        // Started before the plug-in, because startWith builds the webhook URL from https.port().
        startHttps(0, null);
        startWith(true);
        StandInPlayer alex = player("Alex", true);
        spawn(EntityType.ZOMBIE, 10, 64, 10, 3);
        server.drop(Material.STONE, 2, server.getWorld("world").getSpawnLocation());

        console("cl clear all");
        // 5 is 2 items plus 3 zombies, matching the clear's own count.
        assertTrue(waitForPost(json -> json.has("content") && json.get("content").getAsString()
                .equals("Clear executed (all). 5 entities removed (2 items, 3 entities).")).isPresent(), posts());
        // The report sent after the clear counts its removals.
        JsonObject report = waitForPost(json -> embedField(json, "Entities Removed").equals("5")).orElseThrow();
        assertEquals("Server Performance Report", embed(report).get("title").getAsString());

        // The snapshot request comes from the console, which the Reason field names.
        console("cl snapshot");
        JsonObject snapshot = waitForPost(json -> embedField(json, "Reason").equals("Manually triggered by CONSOLE"))
                .orElseThrow();
        // After the clear, the snapshot sees a single entity left.
        assertEquals("1", embedField(snapshot, "Total Entities"));
        assertEquals("75", embedField(snapshot, "Loaded Chunks"));

        // A lag of 100 pulls TPS under the 19.5 threshold, and with no startup delay the next
        // one-second check fires.
        server.setLag(100);
        JsonObject warning = waitForPost(json -> json.has("content")
                && json.get("content").getAsString().startsWith("[ClearLag] Low TPS: ")).orElseThrow();
        // Resets the lag so the remaining ticks run at full speed.
        server.setLag(0);
        // The same warning text is also sent in game to the op Alex.
        assertTrue(alex.messages().contains(warning.get("content").getAsString()), alex.messages().toString());
    }

    @Test
    void nothingIsPostedWhenTheWebhookIsOff() throws Exception {
        startHttps(0, null);
        startWith(false);
        spawn(EntityType.ZOMBIE, 10, 64, 10, 3);
        console("cl clear all");
        console("cl snapshot");
        // 40 ticks covers two report intervals, so a report would have had time to arrive.
        waitTicks(40);
        // "[]" is the empty received list as text.
        assertEquals("[]", posts());
    }

    /** Starts with the webhook (on or off) at the HTTPS stand-in, a report every second and TPS warnings below 19.5. */
    private void startWith(boolean webhook) throws Exception {
        start("auto-updater.enabled", false, "discord.webhook-enabled", webhook,
                "discord.webhook-url", "https://localhost:" + https.port() + "/webhook",
                "discord.performance-report.enabled", true, "discord.performance-report.interval-seconds", 1,
                "optimizations.performance-warnings.startup-delay-seconds", 0,
                "optimizations.performance-warnings.check-interval-seconds", 1,
                "optimizations.performance-warnings.tps-threshold", 19.5);
    }

    /** The first JSON body received that matches, waiting up to 200 ticks. */
    private Optional<JsonObject> waitForPost(Predicate<JsonObject> match) {
        // Polls until any body matches or 200 ticks pass, parsing every body again on each poll.
        waitUntil(() -> https.received().stream().map(body -> JsonParser.parseString(body).getAsJsonObject())
                .anyMatch(match), 200);
        // Returns the first matching body, or an empty Optional if the wait ran out.
        return https.received().stream().map(body -> JsonParser.parseString(body).getAsJsonObject())
                .filter(match).findFirst();
    }

    private String posts() {
        // Used as an assertion message, so a failure shows every received body.
        return https.received().toString();
    }

    private static JsonObject embed(JsonObject json) {
        // Only the first embed is read.
        return json.getAsJsonArray("embeds").get(0).getAsJsonObject();
    }

    /** The value of the named field of the post's embed, or "" without it. */
    private static String embedField(JsonObject json, String name) {
        // Plain content posts have no embeds, so predicates run on them get "" instead of an
        // exception.
        if (!json.has("embeds")) {
            return "";
        }
        // Assumes an embed always carries a fields array.
        for (JsonElement field : embed(json).getAsJsonArray("fields")) {
            if (field.getAsJsonObject().get("name").getAsString().equals(name)) {
                return field.getAsJsonObject().get("value").getAsString();
            }
        }
        return "";
    }
}
