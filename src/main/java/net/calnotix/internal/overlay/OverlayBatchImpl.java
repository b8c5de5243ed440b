package net.calnotix.internal.overlay;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

import net.calnotix.api.gpu.ManagedGpuImage;
import net.calnotix.api.overlay.OverlayBatch;
import net.calnotix.api.overlay.OverlayBatchDescriptor;
import net.calnotix.api.overlay.OverlayInstanceLayout;

import org.lwjgl.system.MemoryUtil;

/**
 * Owner-scoped batch whose instances are copied into native storage on every update.
 *
 * <p>The renderer acquires a payload (a view of the storage) for one render and releases it
 * afterwards. An update or close while a payload is held retires the storage instead of touching
 * it; retired storage is freed when its last payload is released.</p>
 */
final class OverlayBatchImpl implements OverlayBatch {
    private final OverlayManager manager;
    private final String ownerId;
    private final ManagedGpuImage texture;
    private final int capacity;
    private Storage storage;
    private int instanceCount;
    private long nativeAllocationCount;
    private long nativeGrowthCount;
    private boolean closed;

    OverlayBatchImpl(OverlayManager manager, String ownerId, OverlayBatchDescriptor descriptor) {
        this.manager = Objects.requireNonNull(manager, "manager cannot be null");
        this.ownerId = ownerId;
        this.texture = descriptor.texture();
        this.capacity = descriptor.instanceCapacity();
    }

    String ownerId() { return ownerId; }

    ManagedGpuImage texture() { return texture; }

    synchronized boolean isClosed() { return closed; }

    synchronized long nativeAllocationCount() { return nativeAllocationCount; }

    synchronized long nativeGrowthCount() { return nativeGrowthCount; }

    @Override
    public synchronized void updateInstances(ByteBuffer instances, int instanceCount) {
        Objects.requireNonNull(instances, "instances cannot be null");
        if (closed) throw new IllegalStateException("Overlay batch is closed");
        if (instanceCount < 0 || instanceCount > capacity) {
            throw new IllegalArgumentException("Instance count " + instanceCount + " is outside capacity " + capacity);
        }
        int bytes = OverlayInstanceLayout.byteSize(instanceCount);
        if (instances.remaining() < bytes) {
            throw new IllegalArgumentException("Instance buffer holds " + instances.remaining() + " bytes, " + bytes + " required");
        }
        if (storage == null || storage.references > 0 || storage.buffer.capacity() < bytes) {
            // Storage grows by doubling, up to the capacity; held storage is never written.
            int size = bytes;
            if (storage != null) {
                if (storage.buffer.capacity() < bytes) ++nativeGrowthCount;
                size = Math.max(bytes, Math.min(storage.buffer.capacity() * 2, OverlayInstanceLayout.byteSize(capacity)));
                retire(storage);
            }
            storage = new Storage(MemoryUtil.memAlloc(Math.max(size, OverlayInstanceLayout.STRIDE)).order(ByteOrder.nativeOrder()));
            ++nativeAllocationCount;
        }
        // Copied through duplicates from the source position, so neither buffer's position moves;
        // this works for direct and heap sources alike.
        if (bytes > 0) storage.buffer.duplicate().put(instances.duplicate().limit(instances.position() + bytes));
        this.instanceCount = instanceCount;
    }

    /**
     * Returns the current instances for one render, or {@code null} when closed or empty.
     */
    synchronized Payload acquirePayload() {
        if (closed || storage == null || instanceCount <= 0) return null;
        ++storage.references;
        return new Payload(storage, instanceCount,
                storage.buffer.slice(0, OverlayInstanceLayout.byteSize(instanceCount)).order(ByteOrder.nativeOrder()));
    }

    synchronized void releasePayload(Payload payload) {
        if (payload == null) return;
        Storage held = payload.storage;
        if (--held.references == 0 && held.retired) MemoryUtil.memFree(held.buffer);
    }

    /**
     * Idempotent; storage still held by a payload is freed on its release.
     */
    @Override
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            if (storage != null) retire(storage);
            storage = null;
            instanceCount = 0;
        }
        manager.closeBatch(this);
    }

    private static void retire(Storage storage) {
        storage.retired = true;
        if (storage.references == 0) MemoryUtil.memFree(storage.buffer);
    }

    private static final class Storage {
        private final ByteBuffer buffer;
        private int references;
        private boolean retired;

        private Storage(ByteBuffer buffer) { this.buffer = buffer; }
    }

    /**
     * Instances of one acquisition; {@code bytes()} starts at position 0.
     */
    static final class Payload {
        private final Storage storage;
        private final int instanceCount;
        private final ByteBuffer bytes;

        private Payload(Storage storage, int instanceCount, ByteBuffer bytes) {
            this.storage = storage;
            this.instanceCount = instanceCount;
            this.bytes = bytes;
        }

        int instanceCount() { return instanceCount; }

        ByteBuffer bytes() { return bytes; }
    }
}
