/*
 * Drives the clear subcommand end to end. Each test starts the plug-in with chosen config keys,
 * fills the worlds with spawned mobs and dropped item stacks, and runs commands from the console
 * or as a player. It then compares the replies and the sorted list of what is left. Every start
 * switches the AI sweep off, so only the command under test removes anything.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /cl clear removes what matches in all worlds and reports the count; a preview flag removes nothing. */
class ClearCommandTest extends StandInTest {
    /** Off, so that its first sweep right after the start does not take the mobs first. */
    private static final String AI_SWEEP = "optimizations.ai-optimization.enabled";

    @Test
    void clearRemovesMatchesInAllWorldsAndReportsCount() throws Exception {
        start(AI_SWEEP, false);
        // Three zombies in the overworld and two naturally spawned skeletons in the nether give
        // entities in two worlds.
        spawn(EntityType.ZOMBIE, 10, 64, 10, 3);
        server.spawn(EntityType.SKELETON, at("world_nether", 5, 64, 5), 2, SpawnReason.NATURAL);
        server.drop(Material.STONE, 10, at("world", 0, 64, 0));
        server.drop(Material.DIRT, 5, at("world_the_end", 0, 64, 0));

        // The entity type takes the 3 zombies and the 2 nether skeletons, 3 + 2 = 5, and leaves
        // both item stacks alone.
        assertEquals(List.of("[ClearLag] Removed 5 entities (entity)."), console("cl clear entity"));
        // The remaining items come from the overworld and the end, so left() spans every world and
        // returns entries sorted by name.
        assertEquals(List.of("ITEM(DIRT)", "ITEM(STONE)"), left());
        StandInPlayer alex = player("Alex", true);
        // Run as the op Alex, the reply lands in his messages; 10 stone plus 5 dirt gives the 15.
        console("as Alex cl clear items");
        // Items count by their amount.
        assertTrue(alex.messages().contains("[ClearLag] Removed 15 entities (items)."), alex.messages().toString());
        assertEquals(List.of(), left());
    }

    @Test
    void clearKeepsListedNamedBredTaggedAndFixedExclusions() throws Exception {
        // SKELETON is a listed entity and DIRT a listed item, while PIG is named as bypassing the
        // bred exclusion.
        start(AI_SWEEP, false, "auto-clear.excluded-entities", List.of("SKELETON"),
                "auto-clear.excluded-items", List.of("DIRT"), "auto-clear.exclusions.bypass-bred", List.of("PIG"));
        List<Entity> zombies = spawn(EntityType.ZOMBIE, 10, 64, 10, 3);
        // sync hands back the block's value, so the lambda returns the tag call's result; one
        // zombie ends up named and another tagged.
        sync(() -> {
            zombies.get(0).setCustomName("Bob");
            return zombies.get(1).addScoreboardTag("clearlag_exclude");
        });
        spawn(EntityType.COW, 12, 64, 10, 1);
        // Spawned with reason SPAWNER, this cow is not held by the bred exclusion, unlike the cow
        // at 12, 64, 10 which stays.
        server.spawn(EntityType.COW, at("world", 14, 64, 10), 1, SpawnReason.SPAWNER);
        spawn(EntityType.PIG, 16, 64, 10, 1);
        spawn(EntityType.SKELETON, 18, 64, 10, 1);
        spawn(EntityType.ARMOR_STAND, 20, 64, 10, 1);
        server.drop(Material.DIRT, 4, at("world", 0, 64, 0));
        server.drop(Material.STONE, 7, at("world", 3, 64, 0));

        // Removed: the plain zombie, the spawner cow, the bypass-bred pig and 7 stone.
        assertEquals(List.of("[ClearLag] Removed 10 entities (all)."), console("cl clear all"));
        // Kept are the armor stand as a fixed exclusion, the named and tagged zombies, the listed
        // skeleton and dirt, and the bred cow.
        assertEquals(List.of("ARMOR_STAND", "COW", "ITEM(DIRT)", "SKELETON", "ZOMBIE", "ZOMBIE"), left());

        editConfig("auto-clear.exclusions.named", false, "auto-clear.exclusions.bred", false,
                "auto-clear.exclusions.tagged", false);
        // Reloads so the plug-in reads the edited keys before the next clear.
        console("cl reload");
        // With named, bred and tagged off, the two zombies and the cow go, 3 in all; the lists and
        // the armor stand still hold.
        assertEquals(List.of("[ClearLag] Removed 3 entities (entity)."), console("cl clear entity"));
        assertEquals(List.of("ARMOR_STAND", "ITEM(DIRT)", "SKELETON"), left());
    }

    @Test
    void previewReportsWhatWouldGoAndRemovesNothing() throws Exception {
        start(AI_SWEEP, false);
        spawn(EntityType.ZOMBIE, 10, 64, 10, 3);
        server.drop(Material.STONE, 10, at("world", 0, 64, 0));
        // Pete is no op and holds only the preview permission.
        StandInPlayer pete = player("Pete", false, "clearlag.preview");

        console("as Pete cl clear all --preview");
        List<String> got = pete.messages();
        assertEquals("--- Clear preview: all (nothing is removed) ---", got.get(0));
        // 13 is 10 stone plus 3 zombies, but the 4 matches count the 3 zombies and the 1 item
        // entity.
        assertTrue(got.get(1).startsWith("Would remove 13 (10 items, 3 entities) from 4 matches;"), got.get(1));
        // The ranked lines count matches per type, so the 10-stone stack shows as 1.
        assertEquals(List.of("#1 ZOMBIE: 3", "#2 ITEM(STONE): 1", "Worlds: world: 4",
                "Run the command without --preview to clear."), got.subList(2, got.size()));
        // The preview removed nothing: the stone and all three zombies remain.
        assertEquals(List.of("ITEM(STONE)", "ZOMBIE", "ZOMBIE", "ZOMBIE"), left());
    }

    @Test
    void previewFlagFormsAndWhereThePreviewPermissionSuffices() throws Exception {
        start(AI_SWEEP, false);
        spawn(EntityType.ZOMBIE, 10, 64, 10, 1);
        StandInPlayer pete = player("Pete", false, "clearlag.preview");
        // The four spellings are all accepted, and --DryRun shows the flag is read without regard
        // to case.
        for (String flag : List.of("-p", "preview", "--dry-run", "--DryRun")) {
            pete.messages().clear();
            console("as Pete cl clear entity " + flag);
            assertEquals("--- Clear preview: entity (nothing is removed) ---", pete.messages().get(0), flag);
        }
        pete.messages().clear();
        console("as Pete cl clear entity");
        // A flag in the type's place is no flag.
        console("as Pete cl clear --preview entity");
        // One refusal for the plain clear and one for the misplaced flag, since both need the full
        // clear permission.
        assertEquals(List.of("[ClearLag] You do not have permission to do that.",
                "[ClearLag] You do not have permission to do that."), pete.messages());
        // With the flag as the only argument there is no type, so the usage line is returned.
        assertEquals(List.of("[ClearLag] Usage: /clearlag clear <items/entity/all> [--preview]"),
                console("cl clear --preview"));
        // A preview that matches nothing prints its header and then "Nothing would be removed.".
        assertEquals(List.of("--- Clear preview: items (nothing is removed) ---", "Nothing would be removed."),
                console("cl clear items -p"));
        // The single zombie survives every command above, since none of them cleared.
        assertEquals(List.of("ZOMBIE"), left());
    }
}
