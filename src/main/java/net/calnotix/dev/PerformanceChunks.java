/*
 * Collects per-build chunk timings and buffer sizes into lists keyed by "phase:shader", kept in
 * first-seen key order, while the performance probe is enabled. record and snapshot share one
 * lock, and snapshot returns copies of the lists so callers can read them while recording
 * continues.
 */
package net.calnotix.dev;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.calnotix.render.chunk.build.UploadBuffer;

public final class PerformanceChunks {
    public static volatile String scene = "startup";
    public static volatile long lastBuildEndNs;
    private static final Map<String, List<long[]>> rows = new LinkedHashMap<>();

    public static synchronized void record(String phase, boolean shader, long start, Collection<UploadBuffer> layers) {
        if (!PerformanceProbe.ENABLED) return;
        lastBuildEndNs = System.nanoTime();
        long vertices = 0, indices = 0;
        for (UploadBuffer layer : layers) {
            if (layer.getVertexBuffers() != null) for (ByteBuffer b : layer.getVertexBuffers()) if (b != null) vertices += b.remaining();
            if (layer.getIndexBuffer() != null) indices += layer.getIndexBuffer().remaining();
        }
        // Row layout: elapsed ns, total bytes, start ns, vertex bytes, index bytes; the sizes are
        // the remaining() byte counts of each buffer, with null buffers skipped.
        rows.computeIfAbsent(phase + ":" + shader, k -> new ArrayList<>()).add(new long[] {System.nanoTime() - start, vertices + indices, start, vertices, indices});
    }

    public static synchronized Map<String, List<long[]>> snapshot() {
        LinkedHashMap<String, List<long[]>> out = new LinkedHashMap<>();
        rows.forEach((k, v) -> out.put(k, new ArrayList<>(v)));
        return out;
    }
}
