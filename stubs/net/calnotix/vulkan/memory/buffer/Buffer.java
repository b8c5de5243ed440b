// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.memory.buffer.Buffer (not rebuilt): only what CalnoTix calls.
// A VMA buffer of the given usage in the given memory type; host memory stays mapped at dataPtr.
// The constructor allocates nothing: createBuffer does, replacing the handles without freeing old ones.
package net.calnotix.vulkan.memory.buffer;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

import net.calnotix.render.chunk.buffer.UploadManager;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.memory.MemoryManager;
import net.calnotix.vulkan.memory.MemoryType;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocationCreateInfo;
import org.lwjgl.util.vma.VmaAllocationInfo;
import org.lwjgl.vulkan.VkBufferCreateInfo;

import static org.lwjgl.vulkan.VK10.*;

public class Buffer {
    public final MemoryType type;
    protected final int usage;

    protected long id;
    protected long allocation;
    protected long bufferSize;
    protected long usedBytes;
    protected long offset;
    protected long dataPtr;

    public Buffer(int usage, MemoryType type) {
        this.usage = usage;
        this.type = type;
    }

    public void createBuffer(long size) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkBufferCreateInfo info = VkBufferCreateInfo.calloc(stack).sType$Default()
                    .size(size).usage(this.usage).sharingMode(VK_SHARING_MODE_EXCLUSIVE);
            VmaAllocationCreateInfo allocationInfo = VmaAllocationCreateInfo.calloc(stack)
                    .requiredFlags(this.type.requiredFlags())
                    .flags(this.type.mappable() ? Vma.VMA_ALLOCATION_CREATE_MAPPED_BIT : 0);
            LongBuffer buffer = stack.mallocLong(1);
            PointerBuffer allocationOut = stack.mallocPointer(1);
            VmaAllocationInfo result = VmaAllocationInfo.calloc(stack);
            Vulkan.checkResult(Vma.vmaCreateBuffer(Vulkan.getAllocator(), info, allocationInfo, buffer, allocationOut, result),
                    "Failed to create buffer");
            this.id = buffer.get(0);
            this.allocation = allocationOut.get(0);
            this.bufferSize = size;
            this.dataPtr = this.type.mappable() ? result.pMappedData() : 0L;
        }
    }

    public long getId() {
        return this.id;
    }

    public long getAllocation() {
        return this.allocation;
    }

    public long getBufferSize() {
        return this.bufferSize;
    }

    public long getOffset() {
        return this.offset;
    }

    public long getDataPtr() {
        return this.dataPtr;
    }

    /** Copies size bytes of src to offset: straight into mapped memory, else through the upload manager. */
    public void copyBuffer(ByteBuffer src, int size, int offset) {
        if (this.dataPtr != 0L) {
            MemoryUtil.memCopy(MemoryUtil.memAddress(src), this.dataPtr + offset, size);
        } else {
            UploadManager.INSTANCE.recordUpload(this, offset, size, src);
        }
        this.usedBytes = Math.max(this.usedBytes, (long) offset + size);
    }

    /** Frees after all submitted GPU work; nothing to free after a device reset forgot the handles. */
    public void scheduleFree() {
        final long oldId = this.id;
        final long oldAllocation = this.allocation;
        if (oldId == 0L) return;
        this.id = 0L;
        this.allocation = 0L;
        this.dataPtr = 0L;
        MemoryManager manager = MemoryManager.getInstance();
        Runnable free = () -> MemoryManager.freeBuffer(oldId, oldAllocation);
        if (manager != null) manager.addGpuRetirementOp(free);
        else free.run();
    }

    public void invalidateAfterDeviceReset() {
        this.id = 0L;
        this.allocation = 0L;
        this.bufferSize = 0L;
        this.usedBytes = 0L;
        this.offset = 0L;
        this.dataPtr = 0L;
    }
}
