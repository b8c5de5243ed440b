/*
 * Collects requests to mark client render sections dirty and applies them later on the render
 * thread. Queued work is keyed by client level and tagged with a world epoch. Each public
 * invalidate call turns a block, area, block entity, section or chunk into packed section
 * coordinates inside a PendingWorld, under one lock. drain drops work for any level other than the
 * current one or from an older epoch, copies the remaining set out of the lock, and asks the
 * renderer to dirty each section; an oversized request triggers a full rebuild instead. Counters
 * exposed through Snapshot, plus capped log lines gated by system properties, record volume,
 * deduplication and drops.
 */
package net.calnotix.render.invalidation;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.calnotix.Initializer;
import net.calnotix.render.chunk.WorldRenderer;

public final class ExternalVisualInvalidationService {
    /**
     * Largest section count a single bounds request may expand into; a larger request switches its
     * whole pending world to a full rebuild.
     */
    private static final int MAX_SECTIONS_PER_REQUEST = 4096;
    /**
     * Budget for each kind of diagnostic log line; only the lifecycle budget is reset, by
     * setDiagnosticCenter.
     */
    private static final int MAX_DIAGNOSTIC_LOGS = 64;
    /**
     * Monitor guarding PENDING, STALE_INVALIDATION_REQUESTED and the request counters; every
     * method ending in Locked assumes the caller already holds it.
     */
    private static final Object LOCK = new Object();
    /**
     * Identity map, so levels are matched by reference; each level has at most one PendingWorld.
     */
    private static final Map<ClientLevel, PendingWorld> PENDING = new IdentityHashMap<>();
    /**
     * Block entity instances that have already had one invalidation requested, matched by
     * identity; cleared on each world change.
     */
    private static final Set<BlockEntity> STALE_INVALIDATION_REQUESTED = Collections.newSetFromMap(new IdentityHashMap<>());

    private static ClientLevel currentLevel;
    private static BlockPos diagnosticCenter;
    /**
     * Advanced by every onWorldChanged; a PendingWorld records the value current when it was
     * created, and drain discards any whose value no longer matches.
     */
    private static long currentEpoch;
    private static long diagnosticDrainLogs;
    private static long diagnosticStaleLogs;
    private static long diagnosticLifecycleLogs;
    private static long requestsBlock;
    private static long requestsSection;
    private static long requestsArea;
    private static long requestsBlockEntity;
    private static long requestsChunk;
    private static long deduplicatedRequests;
    private static long residentSectionsDirtied;
    private static long notResidentSections;
    private static long staleWorldRequestsDropped;
    private static long staleBeRenderAttempts;
    private static long staleBeRendersSuppressed;
    private static long fullRebuildFallbacks;
    private static long drainCount;
    private static long maxQueueSize;
    private static long nonRenderThreadDrainAttempts;
    private static long virtualWorldIgnored;

    private ExternalVisualInvalidationService() {
    }

    /**
     * The epoch advances even if the same level is passed again, so anything already queued for it
     * becomes stale and is dropped or replaced.
     */
    public static void onWorldChanged(ClientLevel level) {
        synchronized (LOCK) {
            currentLevel = level;
            currentEpoch++;
            STALE_INVALIDATION_REQUESTED.clear();
        }
    }

    /**
     * Restricts lifecycle trace logs to positions near this center and gives them a fresh log
     * budget.
     */
    public static void setDiagnosticCenter(BlockPos center) {
        synchronized (LOCK) {
            diagnosticCenter = center;
            diagnosticLifecycleLogs = 0;
        }
    }

    /**
     * Non-client levels are only counted in virtualWorldIgnored; client requests become a section
     * range and pass through the size cap in enqueueBoundsLocked.
     */
    public static void invalidateBlock(Level level, BlockPos pos) {
        if (level instanceof ClientLevel clientLevel) {
            synchronized (LOCK) {
                requestsBlock++;
                enqueueBoundsLocked(clientLevel, SectionInvalidationRange.forBlock(pos.getX(), pos.getY(), pos.getZ()));
            }
        } else {
            synchronized (LOCK) {
                virtualWorldIgnored++;
            }
        }
    }

    /**
     * Targets exactly the one section holding the position; floorDiv rounds toward negative
     * infinity, so x=-1 maps to section -1 and x=17 to section 1.
     */
    public static void invalidateBlockEntity(Level level, BlockPos pos) {
        if (level instanceof ClientLevel clientLevel) {
            synchronized (LOCK) {
                requestsBlockEntity++;
                enqueueSectionLocked(
                        clientLevel,
                        Math.floorDiv(pos.getX(), 16),
                        Math.floorDiv(pos.getY(), 16),
                        Math.floorDiv(pos.getZ(), 16)
                );
            }
        } else {
            synchronized (LOCK) {
                virtualWorldIgnored++;
            }
        }
    }

    /**
     * Section coordinates are used as given, with no range check before packing into 26, 12 and 26
     * bits.
     */
    public static void invalidateSection(Level level, int sectionX, int sectionY, int sectionZ) {
        if (level instanceof ClientLevel clientLevel) {
            synchronized (LOCK) {
                requestsSection++;
                enqueueSectionLocked(clientLevel, sectionX, sectionY, sectionZ);
            }
        } else {
            synchronized (LOCK) {
                virtualWorldIgnored++;
            }
        }
    }

    /**
     * Corners may come in any order; min and max normalise them, and each side is widened by one
     * block. For example, x from 0 to 15 becomes -1 to 16.
     */
    public static void invalidateArea(Level level, BlockPos min, BlockPos max) {
        if (level instanceof ClientLevel clientLevel) {
            synchronized (LOCK) {
                requestsArea++;
                enqueueBoundsLocked(
                        clientLevel,
                        SectionInvalidationRange.forBlockRange(
                                Math.min(min.getX(), max.getX()) - 1,
                                Math.min(min.getY(), max.getY()) - 1,
                                Math.min(min.getZ(), max.getZ()) - 1,
                                Math.max(min.getX(), max.getX()) + 1,
                                Math.max(min.getY(), max.getY()) + 1,
                                Math.max(min.getZ(), max.getZ()) + 1
                        )
                );
            }
        } else {
            synchronized (LOCK) {
                virtualWorldIgnored++;
            }
        }
    }

    /**
     * Takes a ClientLevel, so there is no virtual-world branch, and it bypasses
     * MAX_SECTIONS_PER_REQUEST. It queues every section in the column; with build heights -64 and
     * 320 that is sections -4 through 19, 24 in all. The -1 makes the upper bound the top
     * buildable block.
     */
    public static void invalidateChunk(ClientLevel level, int chunkX, int chunkZ) {
        synchronized (LOCK) {
            requestsChunk++;
            int minSectionY = SectionPos.blockToSectionCoord(level.getMinBuildHeight());
            int maxSectionY = SectionPos.blockToSectionCoord(level.getMaxBuildHeight() - 1);
            PendingWorld pending = pendingWorldLocked(level);
            for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
                addSectionLocked(pending, packSection(chunkX, sectionY, chunkZ));
            }
            updateMaxQueueLocked();
        }
    }

    public static void drain(WorldRenderer renderer) {
        // Calls from any other thread are only counted; the queue stays intact for a later drain
        // on the right thread.
        if (!Minecraft.getInstance().isSameThread()) {
            synchronized (LOCK) {
                nonRenderThreadDrainAttempts++;
            }
            return;
        }

        // When both development properties are set, drain returns early and requests keep
        // accumulating.
        if (Boolean.getBoolean("calnotix.devPhase75Probe")
                && Boolean.getBoolean("calnotix.devExternalInvalidationHoldDrain")) {
            return;
        }

        PendingWorld activeWork = null;
        long[] sections = new long[0];
        boolean fullRebuild = false;

        // The queue is only read and mutated here; the renderer calls below run after the lock is
        // released.
        synchronized (LOCK) {
            drainCount++;
            ClientLevel activeLevel = currentLevel;
            var iterator = PENDING.values().iterator();
            while (iterator.hasNext()) {
                PendingWorld pending = iterator.next();
                // When currentLevel is null, every entry fails this test and is discarded.
                if (pending.level != activeLevel || pending.epoch != currentEpoch) {
                    staleWorldRequestsDropped += pending.size();
                    iterator.remove();
                }
            }

            if (activeLevel != null) {
                // Removing the entry means each request is applied once; requests arriving during
                // the renderer calls below go into a new PendingWorld.
                activeWork = PENDING.remove(activeLevel);
                if (activeWork != null && activeWork.epoch == currentEpoch) {
                    fullRebuild = activeWork.fullRebuild;
                    sections = activeWork.sections.toLongArray();
                } else if (activeWork != null) {
                    staleWorldRequestsDropped += activeWork.size();
                    activeWork = null;
                }
            }
        }

        if (activeWork == null) {
            return;
        }

        // A full rebuild replaces the individual sections, since enqueueBoundsLocked cleared them
        // when it set the flag.
        if (fullRebuild) {
            renderer.allChanged();
            if (developmentDiagnosticsEnabled() && diagnosticDrainLogs++ < MAX_DIAGNOSTIC_LOGS) {
                Initializer.LOGGER.info("CALNOTIX_EXTERNAL_INVALIDATION_DRAIN fullRebuild=true sections=0");
            }
            return;
        }

        for (long packed : sections) {
            int sectionX = unpackX(packed);
            int sectionY = unpackY(packed);
            int sectionZ = unpackZ(packed);
            // Sections the renderer does not hold are counted and not re-queued.
            boolean applied = renderer.setSectionDirtyIfResident(sectionX, sectionY, sectionZ, false);
            if (applied) {
                synchronized (LOCK) {
                    residentSectionsDirtied++;
                }
            } else {
                synchronized (LOCK) {
                    notResidentSections++;
                }
            }
        }
        // sections.length is this drain's count, while the resident, not-resident and queue
        // figures are totals across all drains.
        if (developmentDiagnosticsEnabled() && diagnosticDrainLogs++ < MAX_DIAGNOSTIC_LOGS) {
            Initializer.LOGGER.info(
                    "CALNOTIX_EXTERNAL_INVALIDATION_DRAIN sections={} resident={} notResident={} queueMax={}",
                    sections.length,
                    residentSectionsDirtied,
                    notResidentSections,
                    maxQueueSize);
        }
    }

    /**
     * Each call counts an attempt and a suppression. Only the first call for a given instance
     * since the last world change queues an invalidation of its section. That enqueue happens
     * after the lock is released and goes through invalidateBlockEntity.
     */
    public static void recordStaleBlockEntityRenderAttempt(
            ClientLevel level,
            BlockEntity blockEntity,
            boolean currentIdentityMatch) {
        boolean requestInvalidation;
        synchronized (LOCK) {
            staleBeRenderAttempts++;
            staleBeRendersSuppressed++;
            requestInvalidation = STALE_INVALIDATION_REQUESTED.add(blockEntity);
        }
        if (developmentDiagnosticsEnabled() && diagnosticStaleLogs++ < MAX_DIAGNOSTIC_LOGS) {
            Initializer.LOGGER.info(
                    "CALNOTIX_STALE_BE_RENDER_ATTEMPT type={} identity={} position={} removed={} currentIdentityMatch={} requestInvalidation={} section={},{},{}",
                    blockEntity.getType(),
                    System.identityHashCode(blockEntity),
                    blockEntity.getBlockPos(),
                    blockEntity.isRemoved(),
                    currentIdentityMatch,
                    requestInvalidation,
                    SectionPos.blockToSectionCoord(blockEntity.getBlockPos().getX()),
                    SectionPos.blockToSectionCoord(blockEntity.getBlockPos().getY()),
                    SectionPos.blockToSectionCoord(blockEntity.getBlockPos().getZ()));
        }
        if (requestInvalidation) {
            invalidateBlockEntity(level, blockEntity.getBlockPos());
        }
    }

    public static void recordBlockEntityLifecycle(
            ClientLevel level,
            BlockPos pos,
            BlockEntity oldBlockEntity,
            BlockEntity newBlockEntity) {
        // With neither entity present there is nothing to record or log.
        if (oldBlockEntity == null && newBlockEntity == null) {
            return;
        }
        // Marking the old instance here means a later stale render attempt for it will not queue
        // another invalidation.
        if (oldBlockEntity != null) {
            synchronized (LOCK) {
                STALE_INVALIDATION_REQUESTED.add(oldBlockEntity);
            }
        }
        synchronized (LOCK) {
            // 1024 is the squared distance, so positions more than 32 blocks from the center are
            // not logged.
            if (diagnosticCenter != null && diagnosticCenter.distSqr(pos) > 1024.0D) {
                return;
            }
        }
        if (developmentDiagnosticsEnabled() && diagnosticLifecycleLogs++ < MAX_DIAGNOSTIC_LOGS) {
            String oldBlock = oldBlockEntity == null ? "null"
                    : BuiltInRegistries.BLOCK.getKey(oldBlockEntity.getBlockState().getBlock()).toString();
            // The new block name comes from the level's current state at pos, not from
            // newBlockEntity, which is not read.
            String newBlock = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
            BlockEntity current = level.getBlockEntity(pos);
            Initializer.LOGGER.info(
                    "CALNOTIX_INVALIDATION_TRACE pos={} oldBlock={} newBlock={} oldBE={} oldRemoved={} levelBE={} requestedSection={},{},{}",
                    pos,
                    oldBlock,
                    newBlock,
                    describe(oldBlockEntity),
                    oldBlockEntity != null && oldBlockEntity.isRemoved(),
                    describe(current),
                    SectionPos.blockToSectionCoord(pos.getX()),
                    SectionPos.blockToSectionCoord(pos.getY()),
                    SectionPos.blockToSectionCoord(pos.getZ()));
        }
    }

    /**
     * All counters are copied under the lock, so the values in one Snapshot are consistent with
     * each other.
     */
    public static Snapshot snapshot() {
        synchronized (LOCK) {
            return new Snapshot(
                    requestsBlock,
                    requestsSection,
                    requestsArea,
                    requestsBlockEntity,
                    requestsChunk,
                    deduplicatedRequests,
                    residentSectionsDirtied,
                    notResidentSections,
                    staleWorldRequestsDropped,
                    staleBeRenderAttempts,
                    staleBeRendersSuppressed,
                    fullRebuildFallbacks,
                    drainCount,
                    maxQueueSize,
                    nonRenderThreadDrainAttempts,
                    virtualWorldIgnored
            );
        }
    }

    public static long diagnosticEpoch() {
        synchronized (LOCK) {
            return currentEpoch;
        }
    }

    public record Snapshot(
            long requestsBlock,
            long requestsSection,
            long requestsArea,
            long requestsBlockEntity,
            long requestsChunk,
            long deduplicatedRequests,
            long residentSectionsDirtied,
            long notResidentSections,
            long staleWorldRequestsDropped,
            long staleBeRenderAttempts,
            long staleBeRendersSuppressed,
            long fullRebuildFallbacks,
            long drainCount,
            long maxQueueSize,
            long nonRenderThreadDrainAttempts,
            long virtualWorldIgnored
    ) {
    }

    /**
     * bounds.size() is compared before any section is added. Over the cap, the world is flagged
     * for a full rebuild and its sections are cleared; later adds are then ignored by
     * addSectionLocked until drain consumes it.
     */
    private static void enqueueBoundsLocked(ClientLevel level, SectionInvalidationRange.Bounds bounds) {
        PendingWorld pending = pendingWorldLocked(level);
        if (bounds.size() > MAX_SECTIONS_PER_REQUEST) {
            pending.fullRebuild = true;
            pending.sections.clear();
            fullRebuildFallbacks++;
            updateMaxQueueLocked();
            return;
        }

        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    addSectionLocked(pending, packSection(x, y, z));
                }
            }
        }
        updateMaxQueueLocked();
    }

    private static void enqueueSectionLocked(ClientLevel level, int sectionX, int sectionY, int sectionZ) {
        PendingWorld pending = pendingWorldLocked(level);
        addSectionLocked(pending, packSection(sectionX, sectionY, sectionZ));
        updateMaxQueueLocked();
    }

    /**
     * A new entry is made when none exists, or when the current level's entry predates the epoch.
     * Entries for other levels keep their old epoch and are discarded at the next drain.
     */
    private static PendingWorld pendingWorldLocked(ClientLevel level) {
        PendingWorld pending = PENDING.get(level);
        if (pending == null || (level == currentLevel && pending.epoch != currentEpoch)) {
            pending = new PendingWorld(level, currentEpoch);
            PENDING.put(level, pending);
        }
        return pending;
    }

    /**
     * Once a full rebuild is pending, single sections add nothing; a section already present
     * counts as deduplicated.
     */
    private static void addSectionLocked(PendingWorld pending, long packed) {
        if (pending.fullRebuild) {
            return;
        }
        if (!pending.sections.add(packed)) {
            deduplicatedRequests++;
        }
    }

    /**
     * Recomputes the total across all levels on each call and keeps the highest total seen in
     * maxQueueSize.
     */
    private static void updateMaxQueueLocked() {
        long size = 0;
        for (PendingWorld pending : PENDING.values()) {
            size += pending.size();
        }
        maxQueueSize = Math.max(maxQueueSize, size);
    }

    // Layout: 26 bits X, 12 bits Y, 26 bits Z (each sign-extended when unpacked).
    private static long packSection(int x, int y, int z) {
        // Masking keeps the low bits of each coordinate; x and z fit in -33554432 to 33554431 and
        // y in -2048 to 2047. For example, x=-1 stores 0x3FFFFFF in the top 26 bits.
        return ((long) x & 0x3FFFFFFL) << 38
                | ((long) y & 0xFFFL) << 26
                | ((long) z & 0x3FFFFFFL);
    }

    private static int unpackX(long packed) {
        // An arithmetic shift right by 38 sign-extends the top 26 bits, so the stored 0x3FFFFFF
        // comes back as -1.
        return (int) (packed >> 38);
    }

    private static int unpackY(long packed) {
        // Shifting left 26 drops the x bits; the arithmetic shift right by 52 then leaves the 12 y
        // bits sign-extended.
        return (int) ((packed << 26) >> 52);
    }

    private static int unpackZ(long packed) {
        // Shifting left 38 pushes z's 26 bits to the top, and the arithmetic shift back
        // sign-extends them.
        return (int) ((packed << 38) >> 38);
    }

    /**
     * Identity hash in hex, so different instances at the same position can be told apart in logs.
     */
    private static String describe(BlockEntity blockEntity) {
        return blockEntity == null ? "null"
                : blockEntity.getClass().getSimpleName() + "@"
                        + Integer.toHexString(System.identityHashCode(blockEntity));
    }

    /**
     * The system property is read on every call, so it can be toggled while running.
     */
    private static boolean developmentDiagnosticsEnabled() {
        return Boolean.getBoolean("calnotix.devExternalInvalidationProbe");
    }

    /**
     * Work queued for one level and epoch: either a set of packed sections or the fullRebuild
     * flag.
     */
    private static final class PendingWorld {
        private final ClientLevel level;
        private final long epoch;
        private final LongOpenHashSet sections = new LongOpenHashSet();
        private boolean fullRebuild;

        private PendingWorld(ClientLevel level, long epoch) {
            this.level = level;
            this.epoch = epoch;
        }

        /**
         * A pending full rebuild counts as one entry toward the queue size and toward dropped
         * stale requests.
         */
        private long size() {
            return fullRebuild ? 1 : sections.size();
        }
    }
}
