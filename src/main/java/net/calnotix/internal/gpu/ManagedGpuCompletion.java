/*
 * Holds the outcome of one managed operation. It starts PENDING, and the first synchronized call
 * to complete or fail fixes the result, so later calls are ignored. A null or blank failure
 * diagnostic is replaced with a default message.
 */
package net.calnotix.internal.gpu;

import net.calnotix.api.gpu.GpuCompletion;

final class ManagedGpuCompletion implements GpuCompletion {
    private volatile Status status = Status.PENDING;
    private volatile String diagnostic = "";

    @Override
    public Status status() {
        return this.status;
    }

    @Override
    public String diagnostic() {
        return this.diagnostic;
    }

    synchronized void complete() {
        if (this.status == Status.PENDING) {
            this.status = Status.COMPLETE;
        }
    }

    synchronized void fail(String diagnostic) {
        if (this.status == Status.PENDING) {
            this.diagnostic = (diagnostic == null || diagnostic.isBlank())
                    ? "Managed GPU operation failed" : diagnostic;
            this.status = Status.FAILED;
        }
    }
}
