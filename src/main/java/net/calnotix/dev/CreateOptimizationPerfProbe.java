/*
 * Accumulates nanosecond totals for eight stages of mesh and draw work, from lookup and packing
 * through upload, batching and submission. Each stage method adds a clamped duration to its own
 * counter. reset zeroes them all, and snapshot or census read them all. Every method is
 * synchronized on the class, so a read sees all eight counters at one consistent point between
 * updates.
 */
package net.calnotix.dev;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CreateOptimizationPerfProbe {
    /**
     * Running totals since the last reset, in nanoseconds.
     */
    private static long persistentMeshLookupNs;
    private static long geometryPackNs;
    private static long meshUploadNs;
    private static long enqueueNs;
    private static long instanceWriteNs;
    private static long batchGroupNs;
    private static long batchFlushNs;
    private static long drawSubmitNs;

    private CreateOptimizationPerfProbe() {
    }

    public static synchronized void reset() {
        persistentMeshLookupNs = 0L;
        geometryPackNs = 0L;
        meshUploadNs = 0L;
        enqueueNs = 0L;
        instanceWriteNs = 0L;
        batchGroupNs = 0L;
        batchFlushNs = 0L;
        drawSubmitNs = 0L;
    }

    public static synchronized void persistentMeshLookup(long nanos) {
        // Negative durations are clamped, e.g. −5 adds 0 and 120 adds 120.
        persistentMeshLookupNs += Math.max(0L, nanos);
    }

    public static synchronized void geometryPack(long nanos) {
        geometryPackNs += Math.max(0L, nanos);
    }

    public static synchronized void meshUpload(long nanos) {
        meshUploadNs += Math.max(0L, nanos);
    }

    public static synchronized void enqueue(long nanos) {
        enqueueNs += Math.max(0L, nanos);
    }

    public static synchronized void instanceWrite(long nanos) {
        instanceWriteNs += Math.max(0L, nanos);
    }

    public static synchronized void batchGroup(long nanos) {
        batchGroupNs += Math.max(0L, nanos);
    }

    public static synchronized void batchFlush(long nanos) {
        batchFlushNs += Math.max(0L, nanos);
    }

    public static synchronized void drawSubmit(long nanos) {
        drawSubmitNs += Math.max(0L, nanos);
    }

    public static synchronized Map<String, Long> snapshot() {
        // A new ordered map on each call; changing it does not affect the counters, and keys keep
        // the order written here.
        Map<String, Long> result = new LinkedHashMap<>();
        result.put("persistentMeshLookupNs", persistentMeshLookupNs);
        result.put("geometryPackNs", geometryPackNs);
        result.put("meshUploadNs", meshUploadNs);
        result.put("enqueueNs", enqueueNs);
        result.put("instanceWriteNs", instanceWriteNs);
        result.put("batchGroupNs", batchGroupNs);
        result.put("batchFlushNs", batchFlushNs);
        result.put("drawSubmitNs", drawSubmitNs);
        return result;
    }

    public static synchronized String census() {
        // Single-line form with the same names and order as snapshot, suited to one log line.
        return "persistentMeshLookupNs=" + persistentMeshLookupNs
                + " geometryPackNs=" + geometryPackNs
                + " meshUploadNs=" + meshUploadNs
                + " enqueueNs=" + enqueueNs
                + " instanceWriteNs=" + instanceWriteNs
                + " batchGroupNs=" + batchGroupNs
                + " batchFlushNs=" + batchFlushNs
                + " drawSubmitNs=" + drawSubmitNs;
    }
}
