package net.calnotix.internal.terrain;

/**
 * Counters of the terrain-surface feed. They are only touched under the manager's lock.
 */
public final class TerrainSurfaceMetrics {
    long sectionCaptures;
    long acceptedSectionCaptures;
    long rejectedSectionCaptures;
    long chunkSurfacePublications;
    long chunkSurfaceRemovals;
    long dirtyColumns;
    long fallbackColumns;
    long fallbackProbeBlocks;
    long captureAllocations;
    long sectionCaptureBytes;
    long sectionCaptureNanos;
    long acceptedPublicationNanos;

    Snapshot snapshot(long subscribers, long liveSurfaceChunks, long liveSurfaceBytes) {
        return new Snapshot(subscribers, sectionCaptures, acceptedSectionCaptures, rejectedSectionCaptures,
                chunkSurfacePublications, chunkSurfaceRemovals, dirtyColumns, fallbackColumns, fallbackProbeBlocks,
                liveSurfaceChunks, liveSurfaceBytes, captureAllocations, sectionCaptureBytes, sectionCaptureNanos,
                acceptedPublicationNanos);
    }

    /**
     * Totals since start, except subscribers and the live values, which are current.
     * fallbackColumns counts columns whose surface came from a lower section than the one
     * captured; fallbackProbeBlocks counts blocks scanned in columns the capture found empty.
     */
    public record Snapshot(long subscribers, long sectionCaptures, long acceptedSectionCaptures,
                           long rejectedSectionCaptures, long chunkSurfacePublications, long chunkSurfaceRemovals,
                           long dirtyColumns, long fallbackColumns, long fallbackProbeBlocks, long liveSurfaceChunks,
                           long liveSurfaceBytes, long captureAllocations, long sectionCaptureBytes,
                           long sectionCaptureNanos, long acceptedPublicationNanos) {
    }
}
