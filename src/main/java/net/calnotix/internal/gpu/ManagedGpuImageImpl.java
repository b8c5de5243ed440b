/*
 * Holds the descriptor values and backend handle for one image, and tracks its uploads, content
 * readiness and lifecycle state. Public upload, uploadRegion and close pass the owner id and this
 * object to the manager. The manager then calls the package-private hooks: addPending when an
 * upload starts, complete or fail when it ends, and markClosing, markRetirementScheduled,
 * failPending or markShutdown during teardown. A successful completion also sets
 * initialUploadComplete and contentReady. invalidateContent and markContentReady let the manager
 * toggle readiness on its own.
 */
package net.calnotix.internal.gpu;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.calnotix.api.gpu.GpuCompletion;
import net.calnotix.api.gpu.GpuImageDescriptor;
import net.calnotix.api.gpu.GpuImageFormat;
import net.calnotix.api.gpu.GpuImageUsage;
import net.calnotix.api.gpu.GpuResourceState;
import net.calnotix.api.gpu.ManagedGpuImage;
import net.calnotix.vulkan.texture.VulkanImage;

final class ManagedGpuImageImpl implements ManagedGpuImage {
    private final ManagedGpuResourceManager manager;
    private final String ownerId;
    private final int width;
    private final int height;
    private final GpuImageFormat format;
    private final Set<GpuImageUsage> usage;
    private final String debugLabel;
    private final Object backendImage;
    private final Set<ManagedGpuCompletion> pendingCompletions = new HashSet<>();
    private volatile GpuResourceState state = GpuResourceState.ACTIVE;
    private volatile String failureDiagnostic = "";
    /**
     * Set by the first successful completion and never cleared in this class, unlike contentReady.
     */
    private boolean initialUploadComplete;
    /**
     * Volatile, unlike initialUploadComplete, so a read from another thread sees the latest
     * readiness value.
     */
    private volatile boolean contentReady;
    private int pendingOperations;
    private boolean retirementScheduled;

    ManagedGpuImageImpl(ManagedGpuResourceManager manager, String ownerId, GpuImageDescriptor descriptor, Object backendImage) {
        this.manager = manager;
        this.ownerId = ownerId;
        this.width = descriptor.width();
        this.height = descriptor.height();
        this.format = descriptor.format();
        this.usage = descriptor.usage();
        this.debugLabel = descriptor.debugLabel();
        this.backendImage = backendImage;
    }

    @Override
    public int width() {
        return this.width;
    }

    @Override
    public int height() {
        return this.height;
    }

    @Override
    public GpuImageFormat format() {
        return this.format;
    }

    @Override
    public Set<GpuImageUsage> usage() {
        return this.usage;
    }

    @Override
    public String debugLabel() {
        return this.debugLabel;
    }

    @Override
    public GpuResourceState state() {
        return this.state;
    }

    @Override
    public Optional<String> failureDiagnostic() {
        return this.failureDiagnostic.isBlank() ? Optional.empty() : Optional.of(this.failureDiagnostic);
    }

    @Override
    public GpuCompletion upload(ByteBuffer source) {
        return this.manager.upload(this.ownerId, this, source);
    }

    @Override
    public GpuCompletion uploadRegion(int mipLevel, int x, int y, int width, int height, ByteBuffer pixels) {
        return this.manager.uploadRegion(this.ownerId, this, mipLevel, x, y, width, height, pixels);
    }

    @Override
    public void close() {
        this.manager.close(this.ownerId, this);
    }

    String ownerId() {
        return this.ownerId;
    }

    ManagedGpuResourceManager manager() {
        return this.manager;
    }

    Object backendImage() {
        return this.backendImage;
    }

    /**
     * Casts the backend handle, and throws ClassCastException if the handle is not a VulkanImage.
     */
    VulkanImage vulkanImage() {
        return (VulkanImage) this.backendImage;
    }

    boolean initialUploadComplete() {
        return this.initialUploadComplete;
    }

    boolean contentReady() {
        return this.contentReady;
    }

    void markContentReady() {
        this.contentReady = true;
    }

    void invalidateContent() {
        this.contentReady = false;
    }

    int pendingOperations() {
        return this.pendingOperations;
    }

    boolean retirementScheduled() {
        return this.retirementScheduled;
    }

    void addPending(ManagedGpuCompletion completion) {
        this.pendingCompletions.add(completion);
        this.pendingOperations++;
    }

    /**
     * Returns false without changes when the completion is no longer pending. Any successful
     * pending completion marks the content ready and the initial upload done.
     */
    boolean complete(ManagedGpuCompletion completion) {
        if (!this.pendingCompletions.remove(completion)) {
            return false;
        }

        this.pendingOperations--;
        this.initialUploadComplete = true;
        this.contentReady = true;
        completion.complete();
        return true;
    }

    /**
     * A failure leaves contentReady as it was, but moves the whole image to FAILED and stores the
     * diagnostic.
     */
    boolean fail(ManagedGpuCompletion completion, String diagnostic) {
        if (!this.pendingCompletions.remove(completion)) {
            return false;
        }

        this.pendingOperations--;
        completion.fail(diagnostic);
        this.state = GpuResourceState.FAILED;
        this.failureDiagnostic = diagnostic;
        return true;
    }

    /**
     * Fails each pending completion with the shared diagnostic, empties the set and zeroes the
     * counter. The image ends CLOSED even if it had been FAILED.
     */
    void failPending(String diagnostic) {
        for (ManagedGpuCompletion completion : this.pendingCompletions) {
            completion.fail(diagnostic);
        }
        this.pendingCompletions.clear();
        this.pendingOperations = 0;
        this.state = GpuResourceState.CLOSED;
        this.failureDiagnostic = diagnostic;
    }

    /**
     * Only an ACTIVE image moves to CLOSING. CLOSING, CLOSED and FAILED are left unchanged.
     */
    void markClosing() {
        if (this.state == GpuResourceState.ACTIVE) {
            this.state = GpuResourceState.CLOSING;
        }
    }

    void markRetirementScheduled() {
        this.retirementScheduled = true;
        if (this.state != GpuResourceState.FAILED) {
            this.state = GpuResourceState.CLOSED;
        }
    }

    /**
     * Overwrites both state and diagnostic unconditionally, so a FAILED image reports CLOSED
     * afterwards.
     */
    void markShutdown(String diagnostic) {
        this.failureDiagnostic = diagnostic;
        this.state = GpuResourceState.CLOSED;
    }
}
