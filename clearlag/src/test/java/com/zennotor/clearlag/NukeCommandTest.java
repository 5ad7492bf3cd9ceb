/*
 * Has a player with the nuke permission run the command with and without a radius, and checks what
 * remains in the overworld. Players are never removed, and the console is refused.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /cl nuke [radius] removes the non-player entities around the player (radius 20 by default). */
class NukeCommandTest extends StandInTest {

    @Test
    void nukeRemovesAroundPlayerOnly() throws Exception {
        // Mob AI optimisation would despawn the test's mobs far from players on its first run.
        start("optimizations.ai-optimization.enabled", false);
        // Nia holds only the nuke permission, while Olly has none and acts as a bystander player.
        StandInPlayer nia = player("Nia", false, "clearlag.nuke");
        StandInPlayer olly = player("Olly", false);
        spawn(EntityType.ZOMBIE, 5, 64, 5, 2);
        server.drop(Material.DIRT, 3, new Location(server.getWorld("world"), 3, 64, 0));
        spawn(EntityType.ZOMBIE, 15, 64, 0, 1);
        Entity at40 = spawn(EntityType.ZOMBIE, 40, 64, 0, 1).get(0);

        // Radius 10 takes the two zombies at 5, 64, 5 and the dirt at x 3, 3 in all.
        console("as Nia cl nuke 10");
        // The default radius of 20 adds the zombie at x 15 and leaves the one at x 40.
        console("as Nia cl nuke");
        assertEquals(List.of("[ClearLag] Removed 3 entities within 10.0 blocks.",
                "[ClearLag] Removed 1 entities within 20.0 blocks."), nia.messages());
        // Both players and the far zombie are all that remain.
        assertEquals(Set.of(nia.player(), olly.player(), at40),
                sync(() -> Set.copyOf(server.getWorld("world").getEntities())));

        // The console has no position, so it is refused.
        assertEquals(List.of("[ClearLag] Only players can use this command."), console("cl nuke"));
    }
}
