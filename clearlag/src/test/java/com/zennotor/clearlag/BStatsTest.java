package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/**
 * The bStats charts count the entities (players aside) and the dropped items of all worlds, as bStats
 * logs them with its own logSentData setting. bStats submits 3 to 6 minutes after start; the test runs that
 * scheduled first submission at once.
 */
class BStatsTest extends StandInTest {

    @Test
    void chartsCountEntitiesAndDroppedItems() throws Exception {
        File bStats = new File(dir, "plugins/bStats/config.yml");
        bStats.getParentFile().mkdirs();
        Files.writeString(bStats.toPath(), "enabled: true\nserverUuid: 2b5f4f1e-5d4a-4c8e-9a57-0d4c1b7e9f10\n"
                + "logFailedRequests: false\nlogSentData: true\nlogResponseStatusText: false\n");
        start("optimizations.ai-optimization.enabled", false);
        player("Alex", true);
        spawn(EntityType.ZOMBIE, 10, 64, 10, 3);
        server.drop(Material.STONE, 5, at("world", 0, 64, 0));
        server.drop(Material.DIRT, 5, at("world_nether", 0, 64, 0));

        firstScheduledSubmission().run();

        assertTrue(waitUntil(() -> log.stream().anyMatch(line -> line.contains("Sent bStats metrics data")), 100),
                log.toString());
        String sent = log.stream().filter(line -> line.contains("Sent bStats metrics data")).findFirst().orElseThrow();
        assertTrue(sent.contains("{\"chartId\":\"total_entities_on_server\",\"data\":{\"value\":5}}"), sent);
        assertTrue(sent.contains("{\"chartId\":\"total_dropped_items_on_server\",\"data\":{\"value\":2}}"), sent);
    }

    /** bStats' own first submission, taken from the queue of its "bStats-Metrics" scheduler thread. */
    private static Runnable firstScheduledSubmission() throws Exception {
        Thread thread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("bStats-Metrics")).findFirst().orElseThrow();
        Object worker = field(Thread.class, "target").get(thread);
        ThreadPoolExecutor scheduler = (ThreadPoolExecutor) field(worker.getClass(), "this$0").get(worker);
        return scheduler.getQueue().stream()
                .filter(task -> !((RunnableScheduledFuture<?>) task).isPeriodic()).findFirst().orElseThrow();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
