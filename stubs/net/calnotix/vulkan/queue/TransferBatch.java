// Part of the Vulkan renderer core stand-in (not rebuilt): the open command buffer that upload helpers
// record staging copies into. submit() sends it on the graphics queue; once its fence is waited by
// Synchronization, the staging buffers are freed and the completion callbacks run.
package net.calnotix.vulkan.queue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.calnotix.vulkan.Synchronization;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.memory.MemoryManager;
import net.calnotix.vulkan.memory.MemoryTypes;
import net.calnotix.vulkan.memory.buffer.Buffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkMemoryBarrier;

import static org.lwjgl.vulkan.VK10.*;

public class TransferBatch {
    private CommandPool.CommandBuffer commandBuffer;
    private List<Runnable> callbacks = new ArrayList<>();

    /** The open command buffer, begun on first use. */
    public synchronized VkCommandBuffer commandBuffer() {
        if (this.commandBuffer == null) this.commandBuffer = DeviceManager.getGraphicsQueue().beginCommands();
        return this.commandBuffer.handle;
    }

    /** A host staging buffer holding a copy of size bytes of src (from its position), freed after submission. */
    public synchronized Buffer stage(ByteBuffer src, long size) {
        Buffer staging = new Buffer(VK_BUFFER_USAGE_TRANSFER_SRC_BIT, MemoryTypes.HOST_MEM);
        staging.createBuffer(Math.max(1L, size));
        MemoryUtil.memCopy(MemoryUtil.memAddress(src), staging.getDataPtr(), size);
        this.callbacks.add(() -> MemoryManager.freeBuffer(staging.getId(), staging.getAllocation()));
        return staging;
    }

    public synchronized void addCompletionCallback(Runnable callback) {
        this.callbacks.add(callback);
    }

    public synchronized long pendingFence() {
        return this.commandBuffer != null ? this.commandBuffer.fence : 0L;
    }

    public synchronized int pendingWorkCount() {
        return this.callbacks.size();
    }

    /** Submits what was recorded; with nothing recorded the callbacks run at once. */
    public void submit() {
        CommandPool.CommandBuffer submitted;
        List<Runnable> done;
        synchronized (this) {
            submitted = this.commandBuffer;
            done = this.callbacks;
            this.commandBuffer = null;
            this.callbacks = new ArrayList<>();
        }
        if (submitted == null) {
            done.forEach(Runnable::run);
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Transfer writes become visible to everything submitted later.
            vkCmdPipelineBarrier(submitted.handle, VK_PIPELINE_STAGE_TRANSFER_BIT, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, 0,
                    VkMemoryBarrier.calloc(1, stack).sType$Default().srcAccessMask(VK_ACCESS_TRANSFER_WRITE_BIT)
                            .dstAccessMask(VK_ACCESS_MEMORY_READ_BIT | VK_ACCESS_MEMORY_WRITE_BIT), null, null);
        }
        DeviceManager.getGraphicsQueue().submitCommands(submitted);
        Synchronization.INSTANCE.addCommandBuffer(submitted, false, () -> done.forEach(Runnable::run));
    }
}
