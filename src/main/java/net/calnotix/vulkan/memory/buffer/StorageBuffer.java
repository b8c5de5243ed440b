package net.calnotix.vulkan.memory.buffer;

import net.calnotix.vulkan.memory.MemoryManager;
import net.calnotix.vulkan.memory.MemoryType;
import net.calnotix.vulkan.memory.MemoryTypes;

public final class StorageBuffer extends Buffer
{
    public StorageBuffer(int size)
    {
        this(size, MemoryTypes.HOST_MEM);
    }

    public StorageBuffer(int size, MemoryType type)
    {
        // The value 32 is passed through to Buffer unchanged.
        super(32, type);

        this.createBuffer(size);
    }

    /** Replaces the backing buffer; the old one is freed once in-flight GPU work has retired. */
    public void growSafely(int newSize)
    {
        // The buffer never shrinks, and an equal size is a no-op as well.
        if(newSize <= this.bufferSize) return;

        // The old handles are copied into locals so the deferred free still targets them after
        // createBuffer runs.
        final long oldId = this.id;
        final long oldAllocation = this.allocation;

        this.createBuffer(newSize);
        // The new buffer starts empty; nothing from the old buffer is copied across.
        this.usedBytes = 0;
        this.offset = 0;

        // A zero id means there was no previous buffer, for example after
        // invalidateAfterDeviceReset, so nothing is freed.
        if(oldId != 0L)
        {
            MemoryManager mm = MemoryManager.getInstance();
            Runnable op = () -> MemoryManager.freeBuffer(oldId, oldAllocation);
            if(mm != null) mm.addGpuRetirementOp(op);
            else op.run();
        }
    }

    /** Forgets the native handles after a device reset without freeing them. */
    @Override
    public void invalidateAfterDeviceReset()
    {
        this.id = 0L;
        this.allocation = 0L;
        this.bufferSize = 0L;
        this.usedBytes = 0L;
        this.offset = 0L;
        this.dataPtr = 0L;
    }
}
