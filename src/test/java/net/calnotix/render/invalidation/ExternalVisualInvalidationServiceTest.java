/*
 * Checks the external visual invalidation queue against a fresh WorldRenderer and ClientLevel for
 * each test. Requests are only queued when made; the renderer's setupRenderer drains them and
 * marks resident sections dirty. The service's counters are cumulative across tests, so each case
 * reads a counter first and compares against that value plus one.
 */
package net.calnotix.render.invalidation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calnotix.render.chunk.WorldRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExternalVisualInvalidationServiceTest {
    private WorldRenderer renderer;
    private ClientLevel level;

    @BeforeEach
    void newWorld() {
        Minecraft.getInstance();
        // A new renderer and level each time, so queued work or residency from an earlier case
        // belongs to a different level.
        renderer = WorldRenderer.init();
        level = new ClientLevel();
        renderer.setLevel(level);
    }

    @Test
    void blockEntityChangeIsQueuedAndDrainedAtTheRenderersFrame() {
        renderer.setSectionResident(2, -1, -3);
        // 40>>4 = 2, -5>>4 = -1, -33>>4 = -3, and 41, -6, -40 shift to the same values, so both
        // positions fall in section (2, -1, -3) and the second request is deduplicated.
        ExternalVisualInvalidationService.invalidateBlockEntity(level, new BlockPos(40, -5, -33));
        ExternalVisualInvalidationService.invalidateBlockEntity(level, new BlockPos(41, -6, -40));
        long deduplicated = ExternalVisualInvalidationService.snapshot().deduplicatedRequests();
        assertFalse(renderer.isSectionDirty(2, -1, -3));

        renderer.setupRenderer();

        assertTrue(renderer.isSectionDirty(2, -1, -3));
        // The drain does not change the deduplication count read after queuing.
        assertEquals(deduplicated, ExternalVisualInvalidationService.snapshot().deduplicatedRequests());
    }

    @Test
    void drainKeepsOnlyCurrentWorkOnTheClientThread() throws Exception {
        renderer.setSectionResident(0, 0, 0);
        ExternalVisualInvalidationService.invalidateBlockEntity(level, BlockPos.ZERO);
        // A drain off the client thread is counted and leaves the queue for the next frame.
        long offThread = ExternalVisualInvalidationService.snapshot().nonRenderThreadDrainAttempts();
        // Running setupRenderer on a worker thread stands in for a drain from a thread other than
        // the client thread.
        Thread worker = new Thread(renderer::setupRenderer);
        worker.start();
        worker.join();
        assertEquals(offThread + 1, ExternalVisualInvalidationService.snapshot().nonRenderThreadDrainAttempts());
        assertFalse(renderer.isSectionDirty(0, 0, 0));

        // Work queued before a world change is dropped as stale.
        long dropped = ExternalVisualInvalidationService.snapshot().staleWorldRequestsDropped();
        renderer.setLevel(new ClientLevel());
        // Residency is set again for the new level, so the section stays clean only because the
        // old level's request is dropped.
        renderer.setSectionResident(0, 0, 0);
        renderer.setupRenderer();
        assertFalse(renderer.isSectionDirty(0, 0, 0));
        assertEquals(dropped + 1, ExternalVisualInvalidationService.snapshot().staleWorldRequestsDropped());

        // Only client levels are tracked.
        long ignored = ExternalVisualInvalidationService.snapshot().virtualWorldIgnored();
        // An anonymous plain Level, not a ClientLevel, is counted as ignored.
        ExternalVisualInvalidationService.invalidateBlockEntity(new Level(false) { }, BlockPos.ZERO);
        assertEquals(ignored + 1, ExternalVisualInvalidationService.snapshot().virtualWorldIgnored());
    }

    @Test
    void hugeAreaBecomesOneFullRebuild() {
        long fallbacks = ExternalVisualInvalidationService.snapshot().fullRebuildFallbacks();
        // Corners 0 and 320 span sections 0 to 20 on each axis, 21 per axis; the area becomes one
        // full rebuild, shown by section (99, 99, 99), far outside it, turning dirty.
        ExternalVisualInvalidationService.invalidateArea(level, new BlockPos(0, 0, 0), new BlockPos(16 * 20, 16 * 20, 16 * 20));
        renderer.setupRenderer();
        assertEquals(fallbacks + 1, ExternalVisualInvalidationService.snapshot().fullRebuildFallbacks());
        assertTrue(renderer.isSectionDirty(99, 99, 99));
    }
}
