// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.texture.ImageUtil (not rebuilt): only what CalnoTix calls.
package net.calnotix.vulkan.texture;

import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.memory.MemoryManager;
import net.calnotix.vulkan.memory.MemoryTypes;
import net.calnotix.vulkan.memory.buffer.Buffer;
import net.calnotix.vulkan.queue.CommandPool;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VkBufferImageCopy;

import static org.lwjgl.vulkan.VK10.*;

public class ImageUtil {

    /** Plain: image-to-image copies are not recorded (nothing is drawn). */
    public static void copyImage(VulkanImage src, VulkanImage dst, int mipLevel, int srcX, int srcY, int dstX, int dstY,
                                 int width, int height) {
    }

    /** Reads mip 0 back into host memory at dstAddress, tightly packed (width * height * formatSize bytes). */
    public static void downloadTexture(VulkanImage image, long dstAddress) {
        int size = image.width * image.height * image.formatSize;
        Buffer staging = new Buffer(VK_BUFFER_USAGE_TRANSFER_DST_BIT, MemoryTypes.HOST_MEM);
        staging.createBuffer(size);
        CommandPool.CommandBuffer commands = DeviceManager.getGraphicsQueue().beginCommands();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            int layout = image.getCurrentLayout();
            VulkanImage.transitionLayout(stack, commands.handle, image, layout, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
                    VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_ACCESS_MEMORY_WRITE_BIT, VK_PIPELINE_STAGE_TRANSFER_BIT, VK_ACCESS_TRANSFER_READ_BIT);
            VkBufferImageCopy.Buffer region = VkBufferImageCopy.calloc(1, stack);
            region.imageSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).mipLevel(0).layerCount(1);
            region.imageExtent().set(image.width, image.height, 1);
            vkCmdCopyImageToBuffer(commands.handle, image.getId(), VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL, staging.getId(), region);
            int restored = layout == VK_IMAGE_LAYOUT_UNDEFINED ? VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL : layout;
            VulkanImage.transitionLayout(stack, commands.handle, image, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL, restored,
                    VK_PIPELINE_STAGE_TRANSFER_BIT, 0, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_ACCESS_MEMORY_READ_BIT);
        }
        DeviceManager.getGraphicsQueue().submitCommands(commands);
        Vulkan.checkResult(vkWaitForFences(DeviceManager.vkDevice, commands.fence, true, -1L), "Failed to wait for download");
        commands.reset();
        MemoryUtil.memCopy(staging.getDataPtr(), dstAddress, size);
        MemoryManager.freeBuffer(staging.getId(), staging.getAllocation());
    }
}
