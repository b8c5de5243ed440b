/*
 * Tracks, for each chunk column, the highest block with a non-negative state id among the sections
 * the renderer has built, and turns each change into a TerrainSurfaceUpdate for subscribers.
 * captureSection reduces a section to per-column tops and stores them by section height; publish
 * merges a chunk's sections into a snapshot plus a bitmask of changed columns. removeChunk and
 * resetWorld emit removal and reset updates. All state is guarded by this object's monitor:
 * updates are built inside it and delivered by fire after it is released. One generation counter
 * numbers every update, and worldEpoch rises with each reset.
 */
package net.calnotix.internal.terrain;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.calnotix.Initializer;
import net.calnotix.api.events.EventSubscription;
import net.calnotix.api.terrain.TerrainSurfaceAccess;
import net.calnotix.api.terrain.TerrainSurfaceChunkSnapshot;
import net.calnotix.api.terrain.TerrainSurfaceUpdate;
import net.calnotix.api.terrain.TerrainSurfaceUpdate.ChunkId;
import net.calnotix.api.terrain.TerrainSurfaceUpdateType;

/**
 * Keeps the top surface of every chunk the renderer has built and publishes changes to
 * subscribers. The renderer hands each built chunk section to {@link #captureSection}; the
 * surface of a column is the highest block of the highest captured section that has one.
 * Listeners run on the thread that captured the section, outside the lock.
 */
public final class TerrainSurfaceManager {
    public static final TerrainSurfaceManager INSTANCE = new TerrainSurfaceManager();

    /**
     * A chunk has 16 by 16 columns; column index c maps to x = c & 15 and z = c >> 4.
     */
    private static final int COLUMNS = 256;
    /** stateIds and heights of one published chunk. */
    private static final long CHUNK_SURFACE_BYTES = COLUMNS * 2L * Integer.BYTES;

    /**
     * Block state ids of one built 16x16x16 section, at local coordinates 0..15. A negative id
     * means no surface block there (air).
     */
    @FunctionalInterface
    public interface SectionBlocks {
        int stateId(int x, int y, int z);
    }

    /**
     * Copy-on-write, so fire can iterate without the lock while subscribe or deactivate change the
     * list.
     */
    private final List<Consumer<TerrainSurfaceUpdate>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Insertion order, so replay and currentChunks list chunks in first-capture order; a removed
     * and recaptured chunk moves to the end.
     */
    private final Map<ChunkId, ChunkSurface> chunks = new LinkedHashMap<>();
    private final TerrainSurfaceMetrics metrics = new TerrainSurfaceMetrics();
    private final TerrainSurfaceAccess access = new Access();
    /**
     * Volatile, because Access.isAvailable reads it without the lock; writes happen under the
     * lock.
     */
    private volatile boolean active;
    private String dimensionId;
    /**
     * Increases on every reset and is stamped into each snapshot; deactivate leaves it and
     * generation unchanged.
     */
    private long worldEpoch;
    private long generation;

    private TerrainSurfaceManager() {
    }

    public synchronized void activate() {
        active = true;
    }

    /** Drops every chunk and listener; captures are rejected until the next activate. */
    public synchronized void deactivate() {
        // No update is fired, so subscribers are dropped without being told of the cleared chunks.
        active = false;
        listeners.clear();
        chunks.clear();
        dimensionId = null;
    }

    public TerrainSurfaceAccess access() {
        return access;
    }

    public synchronized TerrainSurfaceMetrics.Snapshot metricsSnapshot() {
        long sectionBytes = 0;
        // Each stored section array holds 256 state ids and 256 heights, 2048 bytes, the same size
        // as CHUNK_SURFACE_BYTES (256 x 2 x 4).
        for (ChunkSurface chunk : chunks.values()) sectionBytes += chunk.sections.size() * CHUNK_SURFACE_BYTES;
        return metrics.snapshot(listeners.size(), chunks.size(), chunks.size() * CHUNK_SURFACE_BYTES + sectionBytes);
    }

    /**
     * Entry for the renderer: one chunk section was built. A section of another dimension than the
     * current one starts a new world epoch first. Publishes CHUNK_PUBLISHED when any column of the
     * chunk's surface changed.
     */
    public void captureSection(String dimension, int sectionX, int sectionY, int sectionZ, SectionBlocks blocks) {
        Objects.requireNonNull(blocks, "blocks");
        List<TerrainSurfaceUpdate> updates = new ArrayList<>(2);
        synchronized (this) {
            // This counts every call, rejected ones included.
            metrics.sectionCaptures++;
            if (!active || dimension == null) {
                metrics.rejectedSectionCaptures++;
                return;
            }
            long start = System.nanoTime();
            if (!dimension.equals(dimensionId)) {
                // The WORLD_RESET is built before dimensionId changes, so it names the dimension
                // being left; the first dimension after activation or a resetWorld emits no reset.
                if (dimensionId != null) updates.add(reset());
                dimensionId = dimension;
            }
            // Per column: state id and world height of the highest block in this section.
            int[] top = new int[COLUMNS * 2];
            metrics.captureAllocations++;
            metrics.sectionCaptureBytes += top.length * (long) Integer.BYTES;
            for (int column = 0; column < COLUMNS; column++) {
                int x = column & 15;
                int z = column >> 4;
                top[column] = -1;
                // The scan runs from the top, so the first non-negative id is the column's top.
                // For example, sectionY -1 and y 15 give height (-1 << 4) + 15 = -1.
                for (int y = 15; y >= 0; y--) {
                    int state = blocks.stateId(x, y, z);
                    if (state >= 0) {
                        top[column] = state;
                        top[COLUMNS + column] = (sectionY << 4) + y;
                        break;
                    }
                }
                // An empty column probed all 16 blocks.
                if (top[column] < 0) metrics.fallbackProbeBlocks += 16;
            }
            ChunkId id = new ChunkId(sectionX, sectionZ);
            ChunkSurface chunk = chunks.computeIfAbsent(id, ignored -> new ChunkSurface());
            // Recapturing the same section height replaces its previous tops.
            chunk.sections.put(sectionY, top);
            metrics.acceptedSectionCaptures++;
            metrics.sectionCaptureNanos += System.nanoTime() - start;
            TerrainSurfaceUpdate update = publish(id, chunk, sectionY);
            if (update != null) updates.add(update);
        }
        // Listeners run after the lock is released, reset first and then publication, on the
        // capturing thread.
        fire(updates);
    }

    /** Entry for the renderer: a chunk was unloaded. */
    public void removeChunk(int chunkX, int chunkZ) {
        TerrainSurfaceUpdate update;
        synchronized (this) {
            ChunkId id = new ChunkId(chunkX, chunkZ);
            // This returns silently when inactive or when the chunk was never captured.
            if (!active || chunks.remove(id) == null) return;
            metrics.chunkSurfaceRemovals++;
            update = new TerrainSurfaceUpdate(TerrainSurfaceUpdateType.CHUNK_REMOVED, Optional.empty(),
                    Optional.ofNullable(dimensionId), Optional.of(id), ++generation, allColumns());
        }
        fire(List.of(update));
    }

    /** Entry for the renderer: the client world was left or replaced. */
    public void resetWorld() {
        TerrainSurfaceUpdate update;
        synchronized (this) {
            if (!active) return;
            update = reset();
            // Clearing the dimension means the next capture adopts its dimension without a second
            // reset.
            dimensionId = null;
        }
        fire(List.of(update));
    }

    private TerrainSurfaceUpdate reset() {
        TerrainSurfaceUpdate update = new TerrainSurfaceUpdate(TerrainSurfaceUpdateType.WORLD_RESET, Optional.empty(),
                Optional.ofNullable(dimensionId), Optional.empty(), ++generation, allColumns());
        chunks.clear();
        worldEpoch++;
        return update;
    }

    /**
     * For each column, the sections are walked from the highest sectionY down, and the first with
     * a block supplies the state and height. A column is marked dirty when it differs from the
     * last published arrays, or always on the first publication. Column 130 sets bit 2 of word 2.
     * With no dirty column, nothing is published and the generation is not consumed.
     */
    private TerrainSurfaceUpdate publish(ChunkId id, ChunkSurface chunk, int capturedSectionY) {
        long start = System.nanoTime();
        int[] states = new int[COLUMNS];
        int[] heights = new int[COLUMNS];
        long[] dirty = new long[4];
        int dirtyCount = 0;
        for (int column = 0; column < COLUMNS; column++) {
            states[column] = -1;
            for (Map.Entry<Integer, int[]> section : chunk.sections.descendingMap().entrySet()) {
                int[] top = section.getValue();
                if (top[column] >= 0) {
                    states[column] = top[column];
                    heights[column] = top[COLUMNS + column];
                    // The surface came from a section below the one just captured.
                    if (section.getKey() < capturedSectionY) metrics.fallbackColumns++;
                    break;
                }
            }
            if (chunk.snapshot == null || states[column] != chunk.states[column] || heights[column] != chunk.heights[column]) {
                dirty[column >> 6] |= 1L << (column & 63);
                dirtyCount++;
            }
        }
        if (dirtyCount == 0) return null;
        chunk.states = states;
        chunk.heights = heights;
        // The snapshot gets clones, so later changes to the stored arrays do not reach published
        // buffers.
        chunk.snapshot = new TerrainSurfaceChunkSnapshot(worldEpoch, dimensionId, id.x(), id.z(), ++generation,
                IntBuffer.wrap(states.clone()), IntBuffer.wrap(heights.clone()));
        metrics.chunkSurfacePublications++;
        metrics.dirtyColumns += dirtyCount;
        metrics.acceptedPublicationNanos += System.nanoTime() - start;
        return published(chunk.snapshot, LongBuffer.wrap(dirty));
    }

    private static TerrainSurfaceUpdate published(TerrainSurfaceChunkSnapshot snapshot, LongBuffer dirty) {
        return new TerrainSurfaceUpdate(TerrainSurfaceUpdateType.CHUNK_PUBLISHED, Optional.of(snapshot),
                Optional.of(snapshot.dimensionId()), Optional.of(new ChunkId(snapshot.chunkX(), snapshot.chunkZ())),
                snapshot.generation(), dirty);
    }

    private static LongBuffer allColumns() {
        // Each -1L has all 64 bits set, so four words mark all 256 columns.
        return LongBuffer.wrap(new long[] {-1L, -1L, -1L, -1L});
    }

    private synchronized List<TerrainSurfaceChunkSnapshot> liveSnapshots() {
        List<TerrainSurfaceChunkSnapshot> snapshots = new ArrayList<>(chunks.size());
        for (ChunkSurface chunk : chunks.values()) {
            if (chunk.snapshot != null) snapshots.add(chunk.snapshot);
        }
        return snapshots;
    }

    private void fire(List<TerrainSurfaceUpdate> updates) {
        for (TerrainSurfaceUpdate update : updates) {
            for (Consumer<TerrainSurfaceUpdate> listener : listeners) invoke(listener, update);
        }
    }

    /**
     * A RuntimeException from one listener is logged and the remaining listeners still run; Errors
     * propagate.
     */
    private static void invoke(Consumer<TerrainSurfaceUpdate> listener, TerrainSurfaceUpdate update) {
        try {
            listener.accept(update);
        } catch (RuntimeException exception) {
            Initializer.LOGGER.error("CalnoTix terrain-surface listener failed", exception);
        }
    }

    private static final class ChunkSurface {
        /** Per captured section: top state ids, then top heights. */
        private final TreeMap<Integer, int[]> sections = new TreeMap<>();
        private int[] states;
        private int[] heights;
        private TerrainSurfaceChunkSnapshot snapshot;
    }

    private final class Access implements TerrainSurfaceAccess {
        @Override
        public boolean isAvailable() {
            return active;
        }

        @Override
        public EventSubscription subscribe(Consumer<TerrainSurfaceUpdate> listener) {
            Objects.requireNonNull(listener, "listener cannot be null");
            List<TerrainSurfaceChunkSnapshot> replay;
            // The listener is added and the replay taken under one lock. A publication is then
            // either in the replay or fired to the listener afterwards, and possibly both.
            synchronized (TerrainSurfaceManager.this) {
                // While inactive the listener is not kept, as with the other extension events.
                if (!active) return () -> {};
                listeners.add(listener);
                replay = liveSnapshots();
            }
            // Each live chunk is replayed as a CHUNK_PUBLISHED with every column dirty, on the
            // subscribing thread.
            for (TerrainSurfaceChunkSnapshot snapshot : replay) invoke(listener, published(snapshot, allColumns()));
            return () -> listeners.remove(listener);
        }

        @Override
        public Collection<TerrainSurfaceChunkSnapshot> currentChunks() {
            // This is a copy taken under the lock, so later captures do not change the returned
            // collection.
            return Collections.unmodifiableList(liveSnapshots());
        }
    }
}
