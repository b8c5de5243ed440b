/*
 * Backs managed GPU buffers with device-local Vulkan buffers. allocate creates one, upload copies
 * bytes to native memory and records them through the upload manager with a completion callback,
 * and retire schedules the buffer to be freed.
 */
package net.calnotix.internal.gpu;

import java.nio.ByteBuffer;

import net.calnotix.render.chunk.buffer.UploadManager;
import net.calnotix.vulkan.memory.MemoryTypes;
import net.calnotix.vulkan.memory.buffer.Buffer;

import org.lwjgl.system.MemoryUtil;

final class VulkanManagedGpuBackend implements ManagedGpuBackend {
    @Override
    public Object allocate(long size, int usageFlags) {
        // A null GPU_MEM means no device-local memory type is available, so the call fails before
        // any buffer is created.
        if (MemoryTypes.GPU_MEM == null) {
            throw new IllegalStateException("CalnoTix device-local memory type is unavailable");
        }
        Buffer buffer = new Buffer(usageFlags, MemoryTypes.GPU_MEM);
        buffer.createBuffer(size);
        return buffer;
    }

    @Override
    public void upload(Object rawBuffer, long destinationOffset, ByteBuffer source, Runnable completion) {
        Buffer buffer = (Buffer) rawBuffer;
        // Copies the source's remaining bytes into native memory. duplicate leaves the caller's
        // buffer position untouched.
        ByteBuffer directCopy = MemoryUtil.memAlloc(source.remaining());
        try {
            directCopy.put(source.duplicate()).flip();
            UploadManager.INSTANCE.recordUpload(buffer, destinationOffset, directCopy.remaining(), directCopy);
            UploadManager.INSTANCE.addCompletionCallback(completion);
        } finally {
            // The copy is freed as soon as recordUpload returns, so the bytes must be consumed by
            // then.
            MemoryUtil.memFree(directCopy);
        }
    }

    @Override
    public void retire(Object rawBuffer) {
        ((Buffer) rawBuffer).scheduleFree();
    }
}
