// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.queue.CommandPool (not rebuilt): only what CalnoTix calls.
// A resettable pool of primary command buffers, each with its own fence; reset() returns one to the pool.
package net.calnotix.vulkan.queue;

import java.nio.LongBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.device.DeviceManager;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkFenceCreateInfo;

import static org.lwjgl.vulkan.VK10.*;

public class CommandPool {
    private final long id;
    private final List<CommandBuffer> all = new ArrayList<>();
    private final ArrayDeque<CommandBuffer> available = new ArrayDeque<>();

    CommandPool(int familyIndex) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkCommandPoolCreateInfo info = VkCommandPoolCreateInfo.calloc(stack).sType$Default()
                    .queueFamilyIndex(familyIndex).flags(VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT);
            LongBuffer out = stack.mallocLong(1);
            Vulkan.checkResult(vkCreateCommandPool(DeviceManager.vkDevice, info, null, out), "Failed to create command pool");
            this.id = out.get(0);
        }
    }

    /** A free primary buffer (not yet begun); its fence is unsignalled when new. */
    public synchronized CommandBuffer getCommandBuffer(MemoryStack stack) {
        CommandBuffer commandBuffer = this.available.poll();
        if (commandBuffer != null) return commandBuffer;
        VkCommandBufferAllocateInfo info = VkCommandBufferAllocateInfo.calloc(stack).sType$Default()
                .commandPool(this.id).level(VK_COMMAND_BUFFER_LEVEL_PRIMARY).commandBufferCount(1);
        PointerBuffer out = stack.mallocPointer(1);
        Vulkan.checkResult(vkAllocateCommandBuffers(DeviceManager.vkDevice, info, out), "Failed to allocate command buffer");
        LongBuffer fence = stack.mallocLong(1);
        Vulkan.checkResult(vkCreateFence(DeviceManager.vkDevice, VkFenceCreateInfo.calloc(stack).sType$Default(), null, fence),
                "Failed to create fence");
        commandBuffer = new CommandBuffer(this, new VkCommandBuffer(out.get(0), DeviceManager.vkDevice), fence.get(0));
        this.all.add(commandBuffer);
        return commandBuffer;
    }

    synchronized void recycle(CommandBuffer commandBuffer) {
        if (!this.available.contains(commandBuffer)) this.available.add(commandBuffer);
    }

    public synchronized void cleanUp() {
        for (CommandBuffer commandBuffer : this.all) vkDestroyFence(DeviceManager.vkDevice, commandBuffer.fence, null);
        vkDestroyCommandPool(DeviceManager.vkDevice, this.id, null);
        this.all.clear();
        this.available.clear();
    }

    public static class CommandBuffer {
        private final CommandPool pool;
        public final VkCommandBuffer handle;
        public final long fence;

        CommandBuffer(CommandPool pool, VkCommandBuffer handle, long fence) {
            this.pool = pool;
            this.handle = handle;
            this.fence = fence;
        }

        public void begin(MemoryStack stack) {
            vkResetCommandBuffer(this.handle, 0);
            Vulkan.checkResult(vkBeginCommandBuffer(this.handle, VkCommandBufferBeginInfo.calloc(stack).sType$Default()
                    .flags(VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT)), "Failed to begin command buffer");
        }

        /** Returns the buffer to its pool; the next user resets it before recording. */
        public void reset() {
            this.pool.recycle(this);
        }
    }
}
