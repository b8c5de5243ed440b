package net.calnotix.api.overlay;

/**
 * Overlay counters of the most recent frame.
 *
 * @param enabled whether metrics are collected
 * @param drawCalls instanced draws submitted
 * @param batches batch uploads
 * @param instances instances drawn
 * @param bytesUploaded instance bytes uploaded
 * @param partialImageUploads managed-image region uploads since the previous frame
 * @param imageUploadQueueDepth pending image-upload work
 * @param dynamicBufferBytes instance bytes written to the shared instance buffer
 * @param cpuSubmissionNanos CPU time spent recording overlay draws
 */
public record OverlayMetrics(
    boolean enabled,
    long drawCalls,
    long batches,
    long instances,
    long bytesUploaded,
    long partialImageUploads,
    long imageUploadQueueDepth,
    long dynamicBufferBytes,
    long cpuSubmissionNanos
) {
}
