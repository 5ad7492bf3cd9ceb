package com.zennotor.clearlag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Clears decaying leaves in batches over several ticks. All state is touched only from event
 * handlers and the scheduler task, both on the main thread, so there is no locking.
 */
public class BlockBreakListener implements Listener {

    // Ticks after a break before its neighbours are checked: a leaf's distance rises one step a
    // tick, and 7 is the most it reaches
    private static final long DISTANCE_UPDATE_TICKS = 10L;

    // WICHTIG: ArrayList statt List.of(), damit wir BlockFace.SELF entfernen können
    private final ArrayList<BlockFace> neighbors = new ArrayList<>(List.of(BlockFace.values()));

    // Queue für Blöcke, die noch bearbeitet werden müssen
    private final Queue<Block> processingQueue = new LinkedList<>();
    
    // Ein Set, um Blöcke schnell zu finden, die bereits in der Queue sind
    private final Set<Block> pendingBlocks = new HashSet<>();

    // The block each queued leaf was found from, so every leaf is measured against the same origin
    private final Map<Block, Block> origins = new HashMap<>();

    // Status ob unsere Tick-Schleife gerade läuft
    private boolean isTaskRunning = false;

    /**
     * Without this, getRelative(SELF) would return the centre block itself, and it could be queued
     * again.
     */
    public BlockBreakListener() {
        // Stelle sicher, dass BlockFace.SELF nicht geprüft wird (sonst Loop)
        neighbors.remove(BlockFace.SELF);
    }

    /**
     * The broken block itself is never broken here; the event does that. Its neighbour leaves learn
     * their new distance only in the ticks after the break, one step a tick, so they are checked
     * once that can have reached 7. A cancelled break leaves them as they were, and none is queued.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockBreak(BlockBreakEvent event) {
        if(!JavaPlugin.getPlugin(ClearLag.class).getConfig().getBoolean("insta-leaf-decay.enabled")){
            return;
        }

        Block block = event.getBlock();

        // Leaves and logs take the same path. Only the neighbours are queued, and each one is
        // checked against the broken block.
        Runnable decay = () -> startDecay(block, false, block);
        if (Tag.LEAVES.isTagged(block.getType()))
            Bukkit.getScheduler().runTaskLater(JavaPlugin.getPlugin(ClearLag.class), decay, DISTANCE_UPDATE_TICKS);

        if(Tag.LOGS.isTagged(block.getType()))
            Bukkit.getScheduler().runTaskLater(JavaPlugin.getPlugin(ClearLag.class), decay, DISTANCE_UPDATE_TICKS);
    }

    /**
     * The decaying leaf is broken here only if it passes the full check against itself. The
     * neighbours are queued either way.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onLeavesDecay(LeavesDecayEvent event) {
        if(!JavaPlugin.getPlugin(ClearLag.class).getConfig().getBoolean("insta-leaf-decay.enabled")){
            return;
        }

        startDecay(event.getBlock(), isValidLeaf(event.getBlock(), event.getBlock()), event.getBlock());
    }

    /**
     * Startet den Abbau-Prozess manuell
     */
    private void startDecay(Block block, boolean breakFirstBlock, Block originalBlock) {
        // Optional den Ausgangsblock selbst abbrechen
        if (breakFirstBlock) {
            block.breakNaturally(); 
        }

        // Nachbarn in die Queue legen
        addNeighborsToQueue(block, originalBlock);

        // Task starten, falls er nicht läuft
        startTaskIfNeeded();
    }

    /**
     * A neighbour already in pendingBlocks is skipped. Each block therefore sits in the queue at
     * most once, which keeps the queue from growing without bound on dense canopies.
     */
    private void addNeighborsToQueue(Block centerBlock, Block originalBlock) {
        for (BlockFace neighbor : neighbors) {
            Block neighborBlock = centerBlock.getRelative(neighbor);

            // Nur Blätter hinzufügen, die noch nicht in der Warteschlange sind
            if (pendingBlocks.contains(neighborBlock)) {
                continue;
            }

            // Prüfen ob es ein gültiges Blatt ist (verhindert Loops zum Stamm oder Luft)
            if (isValidLeaf(neighborBlock, originalBlock)) {
                processingQueue.add(neighborBlock);
                pendingBlocks.add(neighborBlock);
                origins.put(neighborBlock, originalBlock);
            }
        }
    }

    /**
     * Only one timer task exists at a time. Later calls only add to the queue that this task
     * drains.
     */
    private void startTaskIfNeeded() {
        if (isTaskRunning) return;

        isTaskRunning = true;
        ClearLag plugin = JavaPlugin.getPlugin(ClearLag.class);

        new BukkitRunnable() {
            @Override
            public void run() {
                // Wenn die Queue leer ist, stoppen wir
                if (processingQueue.isEmpty()) {
                    // The flag is reset before cancel() so that the next startDecay schedules a
                    // fresh task.
                    isTaskRunning = false;
                    pendingBlocks.clear(); // Speicher freigeben
                    origins.clear();
                    cancel();
                    return;
                }

                // Performance-Zähler: Wie viele Blöcke pro Tick?
                // 40 Blöcke pro Tick = bei TPS 20 sind das 800 Blöcke pro Sekunde.
                int blocksProcessed = 0;
                // The cap counts only blocks actually broken. Stale entries that are no longer
                // leaves are polled without using up the budget.
                int maxBlocksPerTick = 40; // Hier anpassen für Geschwindigkeit

                while (!processingQueue.isEmpty() && blocksProcessed < maxBlocksPerTick) {
                    Block block = processingQueue.poll();
                    pendingBlocks.remove(block);
                    Block origin = origins.remove(block);

                    // Nochmal prüfen, ob es noch ein Blatt ist (falls es woanders abgebaut wurde)
                    if (isLeaf(block)) {
                        block.breakNaturally();
                        
                        // WICHTIG: Jetzt die Nachbarn dieses soeben abgebauten Blocks prüfen
                        addNeighborsToQueue(block, origin);
                        
                        blocksProcessed++;
                    }
                }
            }
        }.runTaskTimer(plugin, 1L, 1L); // Alle 1 Tick (damit es flüssig sichtbar ist)
    }

    /**
     * Only leaves with distance 7 (no log within reach) that are not persistent (player-placed)
     * count. The block must also lie within 35 blocks of the origin: 35 × 35 = 1225, compared
     * squared to avoid a square root.
     */
    private boolean isValidLeaf(Block block, Block originalBlock) {
        if (block.getBlockData() instanceof Leaves leafBlock) {
            if (leafBlock.getDistance() < 7) return false;
            if (leafBlock.isPersistent()) return false;
            return block.getLocation().distanceSquared(originalBlock.getLocation()) < 1225;
        }
        return false;
    }

    private boolean isLeaf(Block block) {
        return block.getBlockData() instanceof Leaves;
    }
}
