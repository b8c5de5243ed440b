/*
 * When calnotix.devTerrainSurface is set, subscribes to terrain surface updates and logs a sample
 * of them. It also logs terrain surface metrics every 64th upload frame when that property or
 * calnotix.debug.terrainSurfaceMetrics is set. install and shutdown pair up around one shared
 * subscription. onUpdate runs once per update, counting every one and summarising published
 * chunks.
 */
package net.calnotix.dev;

import java.nio.IntBuffer;

import net.calnotix.Initializer;
import net.calnotix.api.events.EventSubscription;
import net.calnotix.api.terrain.TerrainSurfaceAccess;
import net.calnotix.api.terrain.TerrainSurfaceChunkSnapshot;
import net.calnotix.api.terrain.TerrainSurfaceUpdate;
import net.calnotix.api.terrain.TerrainSurfaceUpdateType;
import net.calnotix.internal.terrain.TerrainSurfaceManager;
import net.calnotix.internal.terrain.TerrainSurfaceMetrics;

public final class TerrainSurfaceSmokeHarness {
    private static final boolean ENABLED =
            Boolean.parseBoolean(System.getProperty("calnotix.devTerrainSurface", "false"));
    /**
     * Turning the harness on also turns metrics logging on.
     */
    private static final boolean METRICS_ENABLED =
            ENABLED || Boolean.parseBoolean(System.getProperty(
                    "calnotix.debug.terrainSurfaceMetrics", "false"));

    private static EventSubscription subscription;
    private static long events;
    /**
     * Long.MIN_VALUE lets the first qualifying frame, frame 0 included, get logged.
     */
    private static long lastMetricsFrame = Long.MIN_VALUE;

    private TerrainSurfaceSmokeHarness() {}

    /**
     * Returns early when disabled or already subscribed, so repeated calls keep a single
     * subscription.
     */
    public static void install() {
        if (!ENABLED || subscription != null) return;
        TerrainSurfaceAccess access = TerrainSurfaceManager.INSTANCE.access();
        subscription = access.subscribe(TerrainSurfaceSmokeHarness::onUpdate);
        Initializer.LOGGER.info(
                "TERRAIN_SURFACE_HARNESS subscribed available={} replayChunks={}",
                access.isAvailable(), access.currentChunks().size());
    }

    public static void onUploadFrame(long frame) {
        // Logs only frames that are multiples of 64 (frame & 63 is 0), such as 64 and 128, and
        // never logs the same frame twice.
        if (!METRICS_ENABLED || frame == lastMetricsFrame || (frame & 63L) != 0L) return;
        lastMetricsFrame = frame;
        TerrainSurfaceMetrics.Snapshot metrics = TerrainSurfaceManager.INSTANCE.metricsSnapshot();
        Initializer.LOGGER.info(
                "TERRAIN_SURFACE_METRICS frame={} subscribers={} sectionCaptures={} accepted={} "
                        + "rejected={} publications={} removals={} dirtyColumns={} fallbackColumns={} "
                        + "fallbackProbeBlocks={} liveSurfaceChunks={} liveSurfaceBytes={} "
                        + "captureAllocations={} captureBytes={} captureNanos={} acceptedPublicationNanos={}",
                frame, metrics.subscribers(), metrics.sectionCaptures(),
                metrics.acceptedSectionCaptures(), metrics.rejectedSectionCaptures(),
                metrics.chunkSurfacePublications(), metrics.chunkSurfaceRemovals(),
                metrics.dirtyColumns(), metrics.fallbackColumns(),
                metrics.fallbackProbeBlocks(), metrics.liveSurfaceChunks(),
                metrics.liveSurfaceBytes(), metrics.captureAllocations(),
                metrics.sectionCaptureBytes(), metrics.sectionCaptureNanos(),
                metrics.acceptedPublicationNanos());
    }

    /**
     * Clearing the field lets a later install subscribe again.
     */
    public static void shutdown() {
        if (subscription != null) {
            subscription.close();
            subscription = null;
            Initializer.LOGGER.info("TERRAIN_SURFACE_HARNESS unsubscribed events={}", events);
        }
    }

    private static void onUpdate(TerrainSurfaceUpdate update) {
        // Counts every update type, and the sampling below uses this shared total.
        events++;

        if (update.type() == TerrainSurfaceUpdateType.CHUNK_PUBLISHED) {
            // A published update must carry a snapshot, or orElseThrow throws.
            TerrainSurfaceChunkSnapshot snapshot = update.snapshot().orElseThrow();
            IntBuffer states = snapshot.stateIds();
            IntBuffer heights = snapshot.heights();
            int minHeight = Integer.MAX_VALUE;
            int maxHeight = Integer.MIN_VALUE;
            int present = 0;

            // 16x16 columns per chunk; a negative state id marks an absent column
            for (int i = 0; i < 256; i++) {
                int stateId = states.get(i);
                if (stateId < 0) continue;

                int height = heights.get(i);
                present++;
                minHeight = Math.min(minHeight, height);
                maxHeight = Math.max(maxHeight, height);
            }

            // Logs the first eight events and then every 64th event overall, such as event 128, if
            // it is a publication. When no column is present, it prints empty instead of the
            // MAX_VALUE and MIN_VALUE starting values.
            if (events <= 8L || (events & 63L) == 0L) {
                Initializer.LOGGER.info(
                        "TERRAIN_SURFACE_EVENT type=CHUNK_PUBLISHED epoch={} dimension={} chunk={} {} "
                                + "generation={} dirtyColumns={} present={} heightRange={}..{}",
                        snapshot.worldEpoch(), snapshot.dimensionId(), snapshot.chunkX(),
                        snapshot.chunkZ(), snapshot.generation(), countDirty(update), present,
                        present == 0 ? "empty" : Integer.toString(minHeight),
                        present == 0 ? "empty" : Integer.toString(maxHeight));
            }
            return;
        }

        // Updates of other types are logged every time, with none shown for a missing world or
        // chunk.
        Initializer.LOGGER.info("TERRAIN_SURFACE_EVENT type={} world={} chunk={} generation={}",
                update.type(), update.world().map(Object::toString).orElse("none"),
                update.chunk().map(Object::toString).orElse("none"), update.generation());
    }

    /**
     * Four 64-bit words hold 256 bits, one per column; words with 3, 0, 1 and 0 bits set give 4.
     */
    private static int countDirty(TerrainSurfaceUpdate update) {
        int count = 0;
        for (int word = 0; word < 4; word++) {
            count += Long.bitCount(update.dirtyColumns().get(word));
        }
        return count;
    }
}
