package net.calnotix.internal.overlay;

import net.calnotix.api.overlay.OverlayMetrics;

/**
 * Per-frame overlay counters. Every stage fired for the same frame index adds to one frame.
 *
 * <p>Collection is always on: the counters cost a few additions per draw.</p>
 */
final class OverlayMetricsCollector {
    private long drawCalls;
    private long batches;
    private long instances;
    private long bytesUploaded;
    private long partialImageUploads;
    private long imageUploadQueueDepth;
    private long dynamicBufferBytes;
    private long cpuSubmissionNanos;

    boolean enabled() { return true; }

    synchronized void beginFrame() {
        drawCalls = batches = instances = bytesUploaded = 0L;
        partialImageUploads = imageUploadQueueDepth = cpuSubmissionNanos = 0L;
    }

    /**
     * Records the size of the shared instance buffer the frame was drawn from.
     */
    synchronized void endFrame() {
        OverlayRenderer.DebugSnapshot renderer = OverlayRenderer.INSTANCE.debugSnapshot();
        dynamicBufferBytes = (long) renderer.framesInFlight() * renderer.frameCapacity() * 64L;
    }

    synchronized void partialUploads(long bytes, long count) { partialImageUploads += count; }

    synchronized void queueDepth(long depth) { imageUploadQueueDepth = depth; }

    synchronized void upload(int bytes) {
        bytesUploaded += bytes;
        ++batches;
    }

    synchronized void draw(int instanceCount) {
        ++drawCalls;
        instances += instanceCount;
    }

    synchronized void cpuSubmission(long nanos) { cpuSubmissionNanos += nanos; }

    synchronized OverlayMetrics snapshot() {
        return new OverlayMetrics(enabled(), drawCalls, batches, instances, bytesUploaded,
                partialImageUploads, imageUploadQueueDepth, dynamicBufferBytes, cpuSubmissionNanos);
    }
}
