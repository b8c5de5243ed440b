/*
 * Contract a backend implements to allocate, fill and retire images, which callers hold as opaque
 * Object handles. The upload methods take a Runnable for the backend to run when the transfer
 * finishes.
 */
package net.calnotix.internal.gpu;

import java.nio.ByteBuffer;

import net.calnotix.api.gpu.GpuImageDescriptor;

interface ManagedGpuImageBackend {
    Object allocate(GpuImageDescriptor descriptor, int uploadByteCount);

    void upload(Object image, ByteBuffer source, Runnable completion);

    /**
     * Region uploads are optional for a backend, and this default rejects them with
     * UnsupportedOperationException.
     */
    default void uploadRegion(Object image, int mipLevel, int x, int y, int width, int height,
                              ByteBuffer source, Runnable completion) {
        throw new UnsupportedOperationException("Image backend does not support region uploads");
    }

    void retire(Object image);
}
