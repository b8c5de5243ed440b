/*
 * Drives the shared terrain surface manager directly: it activates, captures sections through a
 * block-id callback, subscribes and removes chunks. Subscribing first replays each current chunk
 * as CHUNK_PUBLISHED, then delivers live changes. Each later capture sends an update with a
 * bitmask of dirty columns and a higher generation. The manager is a singleton, so it is
 * deactivated after each test.
 */
package net.calnotix.internal.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.calnotix.api.events.EventSubscription;
import net.calnotix.api.terrain.TerrainSurfaceAccess;
import net.calnotix.api.terrain.TerrainSurfaceChunkSnapshot;
import net.calnotix.api.terrain.TerrainSurfaceUpdate;
import net.calnotix.api.terrain.TerrainSurfaceUpdateType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TerrainSurfaceManagerTest {
    private final TerrainSurfaceManager manager = TerrainSurfaceManager.INSTANCE;

    @AfterEach
    void deactivate() {
        manager.deactivate();
    }

    @Test
    void subscribeReplaysCurrentChunksThenReceivesChanges() {
        // Captures are taken only while the manager is active.
        manager.activate();
        // Section y=4 of chunk (2, -3): stone (id 1) up to local y 5 in column x=0,z=0 only.
        manager.captureSection("minecraft:overworld", 2, 4, -3, (x, y, z) -> x == 0 && z == 0 && y <= 5 ? 1 : -1);
        TerrainSurfaceAccess access = manager.access();
        List<TerrainSurfaceUpdate> updates = new ArrayList<>();
        EventSubscription subscription = access.subscribe(updates::add);

        // The replay arrives during subscribe itself, before any new capture.
        assertEquals(1, updates.size());
        TerrainSurfaceUpdate replay = updates.get(0);
        assertEquals(TerrainSurfaceUpdateType.CHUNK_PUBLISHED, replay.type());
        TerrainSurfaceChunkSnapshot chunk = replay.snapshot().orElseThrow();
        assertEquals(-3, chunk.chunkZ());
        // Index 0 is column x=0, z=0; its height 4 * 16 + 5 = 69 is the section's base y 64 plus
        // local y 5.
        assertEquals(1, chunk.stateIds().get(0));
        assertEquals(4 * 16 + 5, chunk.heights().get(0));
        assertEquals(-1, chunk.stateIds().get(1));
        // Columns are packed 64 to a long; a replay marks all of them dirty, so even the fourth
        // word is all ones (-1L).
        assertEquals(-1L, replay.dirtyColumns().get(3));

        // A higher section covers column x=1,z=0 only, so only that column is dirty.
        manager.captureSection("minecraft:overworld", 2, 5, -3, (x, y, z) -> x == 1 && z == 0 && y == 0 ? 7 : -1);
        assertEquals(2, updates.size());
        TerrainSurfaceUpdate change = updates.get(1);
        // Column x=1, z=0 is index 1, so only bit 1 of the first word is set.
        assertEquals(1L << 1, change.dirtyColumns().get(0));
        // Section 5 starts at y 80, and its only block sits at local y 0.
        assertEquals(80, change.snapshot().orElseThrow().heights().get(1));
        // Column 0 keeps the height of 69 from the earlier section, since the higher section left
        // it empty.
        assertEquals(4 * 16 + 5, change.snapshot().orElseThrow().heights().get(0));
        assertTrue(change.generation() > replay.generation());

        manager.removeChunk(2, -3);
        assertEquals(TerrainSurfaceUpdateType.CHUNK_REMOVED, updates.get(2).type());
        assertTrue(access.currentChunks().isEmpty());
        subscription.close();
        // Captured after the subscription closed, so no fourth update arrives, yet this chunk is
        // the one still counted live.
        manager.captureSection("minecraft:overworld", 0, 0, 0, (x, y, z) -> 1);
        assertEquals(3, updates.size());
        assertEquals(1, manager.metricsSnapshot().liveSurfaceChunks());
    }
}
