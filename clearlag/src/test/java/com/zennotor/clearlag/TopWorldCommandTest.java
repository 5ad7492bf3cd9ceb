/*
 * Checks that /cl topworld lists the worlds from most to fewest entities, player included, with
 * the same lines for the console and for an op.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /cl topworld ranks the worlds by their entity count, players included. */
class TopWorldCommandTest extends StandInTest {

    @Test
    void topworldRanksWorldsByEntityCount() throws Exception {
        start("optimizations.ai-optimization.enabled", false);
        server.spawn(EntityType.ZOMBIE, at("world_nether", 5, 64, 5), 3, SpawnReason.NATURAL);
        server.spawn(EntityType.COW, at("world_the_end", 5, 64, 5), 2, SpawnReason.NATURAL);
        // Alex joins "world", where he is the only entity, so it ranks third with 1.
        StandInPlayer alex = player("Alex", true);

        // The count is always followed by "entities", even when it is 1.
        List<String> ranking = List.of("--- Worlds by entity count ---", "#1 world_nether: 3 entities",
                "#2 world_the_end: 2 entities", "#3 world: 1 entities");
        assertEquals(ranking, console("cl topworld"));
        console("as Alex cl topworld");
        assertEquals(ranking, alex.messages());
    }
}
