/*
 * Keeps at most one pending capture request. request allocates an id or returns the one already
 * pending. Completion is refused unless a swapchain image was acquired, and fail clears the
 * pending request. Only the latest completed id and the latest failed id are remembered, so older
 * ids report UNKNOWN.
 */
package net.calnotix.dev;

/** Tracks screen-capture commands without completing them before a swapchain image exists. */
public final class DevCameraCaptureHandoff {
    public enum Status { UNKNOWN, PENDING, COMPLETED, FAILED }

    /**
     * Ids start at 1, so 0 can stand for "nothing pending".
     */
    private long nextRequestId;
    private long pendingRequestId;
    /**
     * -1 never equals an issued id, so nothing counts as completed or failed at start.
     */
    private long completedRequestId = -1L;
    private long failedRequestId = -1L;

    public long request() {
        // While a request is pending, repeated calls return the same id instead of queuing another
        // capture.
        if (pendingRequestId == 0L) {
            pendingRequestId = ++nextRequestId;
        }
        return pendingRequestId;
    }

    public long pendingRequestId() {
        return pendingRequestId;
    }

    public boolean shouldCaptureAtSafeFrame(boolean acquiredSwapchainImage) {
        return pendingRequestId != 0L && acquiredSwapchainImage;
    }

    public void completeAtSafeFrame(long requestId, boolean acquiredSwapchainImage) {
        // requirePending rejects stale, unknown or non-positive ids before any state changes.
        requirePending(requestId);
        if (!acquiredSwapchainImage) {
            throw new IllegalStateException("camera capture completed without an acquired swapchain image");
        }
        pendingRequestId = 0L;
        completedRequestId = requestId;
    }

    public void fail(long requestId) {
        requirePending(requestId);
        pendingRequestId = 0L;
        failedRequestId = requestId;
    }

    public Status status(long requestId) {
        // Ids of 0 or below are never issued, so they are reported unknown without checking the
        // fields.
        if (requestId <= 0L) return Status.UNKNOWN;
        if (requestId == pendingRequestId) return Status.PENDING;
        if (requestId == completedRequestId) return Status.COMPLETED;
        if (requestId == failedRequestId) return Status.FAILED;
        return Status.UNKNOWN;
    }

    private void requirePending(long requestId) {
        if (requestId <= 0L || requestId != pendingRequestId) {
            throw new IllegalArgumentException("camera capture request is not pending: " + requestId);
        }
    }
}
