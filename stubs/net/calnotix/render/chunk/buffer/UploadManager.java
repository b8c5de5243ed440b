// Stand-in for the Vulkan renderer core's net.calnotix.render.chunk.buffer.UploadManager (not rebuilt): only what CalnoTix calls.
// Buffer uploads through staging copies; the bytes are copied before recordUpload returns. The batch is
// submitted at frame end (or on flush) and its callbacks run once its fence has been waited.
package net.calnotix.render.chunk.buffer;

import java.nio.ByteBuffer;

import net.calnotix.vulkan.memory.buffer.Buffer;
import net.calnotix.vulkan.queue.TransferBatch;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkBufferCopy;

import static org.lwjgl.vulkan.VK10.vkCmdCopyBuffer;

public class UploadManager {
    public static UploadManager INSTANCE;

    private final TransferBatch batch = new TransferBatch();

    public static void createInstance() {
        INSTANCE = new UploadManager();
    }

    public void recordUpload(Buffer buffer, long dstOffset, long bufferSize, ByteBuffer src) {
        Buffer staging = this.batch.stage(src, bufferSize);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            vkCmdCopyBuffer(this.batch.commandBuffer(), staging.getId(), buffer.getId(),
                    VkBufferCopy.calloc(1, stack).srcOffset(0).dstOffset(dstOffset).size(bufferSize));
        }
    }

    /** Runs once the uploads recorded so far have completed on the GPU (possibly on another thread). */
    public void addCompletionCallback(Runnable callback) {
        this.batch.addCompletionCallback(callback);
    }

    /** The fence of the batch being recorded, 0 when none. */
    public long pendingFence() {
        return this.batch.pendingFence();
    }

    public void submitUploads() {
        this.batch.submit();
    }
}
