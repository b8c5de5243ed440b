/*
 * Gives one owner a view of the shared resource manager. Every call forwards to the manager with
 * this object's fixed owner id added, so each create, upload, close and count request is
 * attributed to that id. Apart from the id and the manager reference, this class keeps no state.
 */
package net.calnotix.internal.gpu;

import java.nio.ByteBuffer;

import net.calnotix.api.gpu.GpuBufferDescriptor;
import net.calnotix.api.gpu.GpuCompletion;
import net.calnotix.api.gpu.GpuImageDescriptor;
import net.calnotix.api.gpu.GpuResourceAccess;
import net.calnotix.api.gpu.ManagedGpuBuffer;
import net.calnotix.api.gpu.ManagedGpuImage;

final class ManagedGpuResourceAccessImpl implements GpuResourceAccess {
    /**
     * Fixed at construction and passed on every manager call. ownedResourceCount and
     * ownedAllocatedBytes ask the manager for totals under this id.
     */
    private final String ownerId;
    private final ManagedGpuResourceManager manager;

    ManagedGpuResourceAccessImpl(String ownerId, ManagedGpuResourceManager manager) {
        this.ownerId = ownerId;
        this.manager = manager;
    }

    @Override
    public boolean isAvailable() {
        return this.manager.isAvailable();
    }

    @Override
    public ManagedGpuBuffer createBuffer(GpuBufferDescriptor descriptor) {
        return this.manager.create(this.ownerId, descriptor);
    }

    @Override
    public ManagedGpuImage createImage(GpuImageDescriptor descriptor) {
        return this.manager.createImage(this.ownerId, descriptor);
    }

    /**
     * The buffer is passed through exactly as given, with no ownership or type check in this
     * class.
     */
    @Override
    public GpuCompletion upload(ManagedGpuBuffer buffer, ByteBuffer source, long destinationOffset) {
        return this.manager.upload(this.ownerId, buffer, source, destinationOffset);
    }

    @Override
    public GpuCompletion upload(ManagedGpuImage image, ByteBuffer source) {
        return this.manager.upload(this.ownerId, image, source);
    }

    @Override
    public GpuCompletion uploadRegion(ManagedGpuImage image, int mipLevel, int x, int y,
                                      int width, int height, ByteBuffer pixels) {
        return this.manager.uploadRegion(this.ownerId, image, mipLevel, x, y, width, height, pixels);
    }

    @Override
    public void close(ManagedGpuBuffer buffer) {
        this.manager.close(this.ownerId, buffer);
    }

    @Override
    public void close(ManagedGpuImage image) {
        this.manager.close(this.ownerId, image);
    }

    /**
     * Returns whatever the manager reports for this owner id, and does no counting here.
     */
    @Override
    public long ownedResourceCount() {
        return this.manager.ownedResourceCount(this.ownerId);
    }

    @Override
    public long ownedAllocatedBytes() {
        return this.manager.ownedAllocatedBytes(this.ownerId);
    }
}
