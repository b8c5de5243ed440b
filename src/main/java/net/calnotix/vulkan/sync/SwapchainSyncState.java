/*
 * Tracks one acquired swapchain image through acquire, a single hand-out of its acquire wait, and
 * presentation, tagged with a swapchain generation so calls made with a different generation
 * throw. acquire refuses a second image until markPresented or invalidate resets every field.
 */
package net.calnotix.vulkan.sync;

public final class SwapchainSyncState {
    public static final int INVALID_IMAGE_INDEX = -1;

    private int imageIndex = INVALID_IMAGE_INDEX;
    /**
     * -1 means nothing is acquired; acquire demands a positive generation, so a real value never
     * equals it.
     */
    private long generation = -1L;
    private boolean acquired;
    private boolean acquireWaitPending;

    public void acquire(int imageIndex, long generation, int imageCount) {
        if (generation <= 0L) {
            throw new IllegalStateException("swapchain generation must be positive");
        }
        if (imageIndex < 0 || imageIndex >= imageCount) {
            throw new IllegalStateException("acquired image index is outside the swapchain: " + imageIndex);
        }
        if (acquired) {
            throw new IllegalStateException("cannot acquire a second swapchain image before presenting the first");
        }
        this.imageIndex = imageIndex;
        this.generation = generation;
        this.acquired = true;
        this.acquireWaitPending = true;
    }

    /**
     * Returns the index only on the first call after acquire. Example: acquire(2, 5, 3), then
     * consumeAcquireWait(5) returns 2, a second call returns -1, and consumeAcquireWait(4) throws.
     */
    public int consumeAcquireWait(long expectedGeneration) {
        requireGeneration(expectedGeneration);
        if (!acquireWaitPending) {
            return INVALID_IMAGE_INDEX;
        }
        acquireWaitPending = false;
        return imageIndex;
    }

    public void markPresented(long expectedGeneration) {
        requireGeneration(expectedGeneration);
        invalidate();
    }

    /**
     * Unlike markPresented, skips the generation check, so it can reset state whatever generation
     * was acquired.
     */
    public void invalidate() {
        imageIndex = INVALID_IMAGE_INDEX;
        generation = -1L;
        acquired = false;
        acquireWaitPending = false;
    }

    /**
     * Non-throwing check that also rejects an index outside imageCount, such as when the caller
     * passes a smaller count than at acquire.
     */
    public boolean isUsable(long expectedGeneration, int imageCount) {
        return acquired
                && generation == expectedGeneration
                && imageIndex >= 0
                && imageIndex < imageCount;
    }

    public boolean isAcquired() {
        return acquired;
    }

    public boolean acquireWaitPending() {
        return acquireWaitPending;
    }

    public int imageIndex() {
        return imageIndex;
    }

    public long generation() {
        return generation;
    }

    private void requireGeneration(long expectedGeneration) {
        if (!acquired || generation != expectedGeneration) {
            throw new IllegalStateException("swapchain image is not acquired for generation " + expectedGeneration);
        }
    }
}
