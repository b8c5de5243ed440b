/*
 * Backend storage contract: allocate by size and usage, upload with completion, retire.
 */
package net.calnotix.internal.gpu;

import java.nio.ByteBuffer;

interface ManagedGpuBackend {
    Object allocate(long size, int usage);

    void upload(Object storage, long offset, ByteBuffer data, Runnable completion);

    void retire(Object storage);
}
