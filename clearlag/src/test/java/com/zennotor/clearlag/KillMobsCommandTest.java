package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /cl killmobs evil|good|all removes the mobs of its kind in every world and reports the count. */
class KillMobsCommandTest extends StandInTest {
    /** Off, so that its first sweep right after the start does not take the mobs first. */
    private static final String AI_SWEEP = "optimizations.ai-optimization.enabled";

    @Test
    void killmobsRemovesTheMobsOfItsKind() throws Exception {
        start(AI_SWEEP, false);
        spawn(EntityType.ZOMBIE, 10, 64, 10, 2);
        server.spawn(EntityType.SKELETON, at("world_nether", 5, 64, 5), 1, SpawnReason.NATURAL);
        spawn(EntityType.BAT, 12, 64, 10, 1);

        assertEquals(List.of("[ClearLag] Killed 3 mobs (evil)."), console("cl killmobs evil"));
        assertEquals(List.of("BAT"), left());
        StandInPlayer alex = player("Alex", true);
        console("as Alex cl killmobs all");
        assertTrue(alex.messages().contains("[ClearLag] Killed 1 mobs (all)."), alex.messages().toString());
        assertEquals(List.of(), left());
    }

    @Test
    void categoriesExclusionsAndOtherWords() throws Exception {
        start(AI_SWEEP, false, "kill-mobs.exclusions.bypass-bred", List.of("PIG"));
        spawn(EntityType.ZOMBIE, 10, 64, 10, 1);
        spawn(EntityType.CREEPER, 10, 64, 12, 1);
        spawn(EntityType.BAT, 12, 64, 10, 1);
        spawn(EntityType.IRON_GOLEM, 12, 64, 12, 1);
        spawn(EntityType.COW, 14, 64, 10, 1);
        spawn(EntityType.PIG, 14, 64, 12, 1);
        spawn(EntityType.ARMOR_STAND, 16, 64, 10, 1);
        sync(() -> {
            spawn(EntityType.ZOMBIE, 16, 64, 12, 1).get(0).setCustomName("Bob");
            return null;
        });
        server.drop(Material.STONE, 3, at("world", 0, 64, 0));

        // Good: the bat, the golem and the bypass-bred pig; the cow is kept as bred.
        assertEquals(List.of("[ClearLag] Killed 3 mobs (good)."), console("cl killmobs good"));
        // Evil: the zombie and the creeper; Bob is kept as named.
        assertEquals(List.of("[ClearLag] Killed 2 mobs (evil)."), console("cl killmobs evil"));
        assertEquals(List.of("[ClearLag] Killed 0 mobs (hostile)."), console("cl killmobs hostile"));
        assertEquals(List.of("[ClearLag] Usage: /clearlag killmobs <evil/good/all>"), console("cl killmobs"));
        assertEquals(List.of("[ClearLag] Killed 0 mobs (all)."), console("cl killmobs all"));
        assertEquals(List.of("ARMOR_STAND", "COW", "ITEM(STONE)", "ZOMBIE"), left());
    }
}
