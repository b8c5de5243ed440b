/*
 * Holds the descriptor values and backend handle for one buffer, and tracks its upload completions
 * and lifecycle state. Public upload and close pass the owner id and this object to the manager.
 * The manager then calls the package-private hooks: addPending when an operation starts, complete
 * or fail when it ends, and markClosing, markRetirementScheduled, failPending or markShutdown
 * during teardown. The pending set and the pendingOperations counter change together in these
 * hooks, so the counter matches the set size. State and diagnostic are volatile, so a read from
 * another thread sees the latest value.
 */
package net.calnotix.internal.gpu;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.calnotix.api.gpu.GpuBufferDescriptor;
import net.calnotix.api.gpu.GpuBufferUsage;
import net.calnotix.api.gpu.GpuCompletion;
import net.calnotix.api.gpu.GpuResourceState;
import net.calnotix.api.gpu.ManagedGpuBuffer;

final class ManagedGpuBufferImpl implements ManagedGpuBuffer {
    private final ManagedGpuResourceManager manager;
    private final String ownerId;
    private final long size;
    private final Set<GpuBufferUsage> usage;
    private final String debugLabel;
    private final Object backendBuffer;
    /**
     * Completions not yet resolved. Membership decides whether complete or fail acts, so each
     * completion is resolved through this buffer at most once.
     */
    private final Set<ManagedGpuCompletion> pendingCompletions = new HashSet<>();
    private volatile GpuResourceState state = GpuResourceState.ACTIVE;
    /**
     * An empty string means no failure, and failureDiagnostic turns a blank value into an empty
     * Optional.
     */
    private volatile String failureDiagnostic = "";
    private int pendingOperations;
    private boolean retirementScheduled;

    ManagedGpuBufferImpl(ManagedGpuResourceManager manager, String ownerId, GpuBufferDescriptor descriptor, Object backendBuffer) {
        this.manager = manager;
        this.ownerId = ownerId;
        this.size = descriptor.size();
        this.usage = descriptor.usage();
        this.debugLabel = descriptor.debugLabel();
        this.backendBuffer = backendBuffer;
    }

    @Override
    public long size() {
        return this.size;
    }

    @Override
    public Set<GpuBufferUsage> usage() {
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
    public GpuCompletion upload(ByteBuffer source, long destinationOffset) {
        return this.manager.upload(this.ownerId, this, source, destinationOffset);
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

    Object backendBuffer() {
        return this.backendBuffer;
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
     * Returns false and changes nothing if the completion is no longer pending, for example after
     * failPending cleared it. Otherwise it drops the completion, decrements the counter and marks
     * it complete.
     */
    boolean complete(ManagedGpuCompletion completion) {
        if (!this.pendingCompletions.remove(completion)) {
            return false;
        }

        this.pendingOperations--;
        completion.complete();
        return true;
    }

    /**
     * Works like complete, but one failed operation also moves the whole buffer to FAILED and
     * records the diagnostic, even while other operations are still pending.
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
     * Fails every pending completion with the same diagnostic, then clears the set and zeroes the
     * counter. The buffer ends CLOSED, not FAILED.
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

    void markClosing() {
        if (this.state == GpuResourceState.ACTIVE) {
            this.state = GpuResourceState.CLOSING;
        }
    }

    /**
     * A FAILED buffer stays FAILED. Any other state, including ACTIVE, becomes CLOSED.
     */
    void markRetirementScheduled() {
        this.retirementScheduled = true;
        if (this.state != GpuResourceState.FAILED) {
            this.state = GpuResourceState.CLOSED;
        }
    }

    void markShutdown(String diagnostic) {
        this.failureDiagnostic = diagnostic;
        this.state = GpuResourceState.CLOSED;
    }
}
