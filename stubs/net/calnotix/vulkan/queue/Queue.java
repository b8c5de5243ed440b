// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.queue.Queue (not rebuilt): only what CalnoTix calls.
// A device queue with its command pool. Submitters lock the Queue object (host access to a VkQueue
// must be externally synchronized).
package net.calnotix.vulkan.queue;

import java.nio.IntBuffer;

import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.device.DeviceManager;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkQueueFamilyProperties;
import org.lwjgl.vulkan.VkSubmitInfo;

import static org.lwjgl.vulkan.VK10.*;

public class Queue {
    private final VkQueue queue;
    private final CommandPool commandPool;
    public final int familyIndex;

    Queue(VkQueue queue, int familyIndex) {
        this.queue = queue;
        this.familyIndex = familyIndex;
        this.commandPool = new CommandPool(familyIndex);
    }

    public VkQueue vkQueue() {
        return this.queue;
    }

    public CommandPool getCommandPool() {
        return this.commandPool;
    }

    /** A recording command buffer from this queue's pool. */
    public CommandPool.CommandBuffer beginCommands() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            CommandPool.CommandBuffer commandBuffer = this.commandPool.getCommandBuffer(stack);
            commandBuffer.begin(stack);
            return commandBuffer;
        }
    }

    /** Ends the buffer and submits it, signalling its (reset) fence. */
    public void submitCommands(CommandPool.CommandBuffer commandBuffer) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            Vulkan.checkResult(vkEndCommandBuffer(commandBuffer.handle), "Failed to end command buffer");
            vkResetFences(DeviceManager.vkDevice, commandBuffer.fence);
            VkSubmitInfo submit = VkSubmitInfo.calloc(stack).sType$Default().pCommandBuffers(stack.pointers(commandBuffer.handle));
            synchronized (this) {
                Vulkan.checkResult(vkQueueSubmit(this.queue, submit, commandBuffer.fence), "Failed to submit command buffer");
            }
        }
    }

    public void cleanUp() {
        this.commandPool.cleanUp();
    }

    /** The first family that can do graphics (and so compute and transfer). */
    public static QueueFamilyIndices findQueueFamilies(VkPhysicalDevice device) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer count = stack.ints(0);
            vkGetPhysicalDeviceQueueFamilyProperties(device, count, null);
            VkQueueFamilyProperties.Buffer families = VkQueueFamilyProperties.malloc(count.get(0), stack);
            vkGetPhysicalDeviceQueueFamilyProperties(device, count, families);
            QueueFamilyIndices indices = new QueueFamilyIndices();
            for (int i = 0; i < families.capacity(); i++) {
                if ((families.get(i).queueFlags() & VK_QUEUE_GRAPHICS_BIT) != 0) {
                    indices.graphicsFamily = i;
                    break;
                }
            }
            if (indices.graphicsFamily < 0) throw new IllegalStateException("No graphics queue family");
            return indices;
        }
    }

    public static class QueueFamilyIndices {
        public int graphicsFamily = -1;
    }
}
