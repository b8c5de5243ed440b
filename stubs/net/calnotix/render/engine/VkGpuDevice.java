// Stand-in for the Vulkan renderer core's net.calnotix.render.engine.VkGpuDevice (not rebuilt): only what CalnoTix calls.
// The blaze3d device view of the renderer: host-readable buffers and a command encoder whose copies
// run at once on the graphics queue (submit, wait, then the callback).
package net.calnotix.render.engine;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import net.calnotix.compat.blaze3d.buffers.GpuBuffer;
import net.calnotix.compat.blaze3d.systems.CommandEncoder;
import net.calnotix.compat.blaze3d.textures.GpuTexture;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.memory.MemoryManager;
import net.calnotix.vulkan.memory.MemoryTypes;
import net.calnotix.vulkan.memory.buffer.Buffer;
import net.calnotix.vulkan.queue.CommandPool;
import net.calnotix.vulkan.texture.VulkanImage;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VkBufferImageCopy;

import static org.lwjgl.vulkan.VK10.*;

/**
 * Blaze3d device over the Vulkan renderer; it is available only while Renderer has an instance.
 * Its buffers are host memory, and copyTextureToBuffer submits and waits on its own command buffer
 * before running the callback.
 */
public class VkGpuDevice {
    private static final VkGpuDevice DEVICE = new VkGpuDevice();

    /** The device while the renderer is up, else null. */
    public static VkGpuDevice getActive() {
        return Renderer.getInstance() != null ? DEVICE : null;
    }

    public GpuTexture gpuTextureFromVulkanImage(VulkanImage image) {
        return new VkGpuTexture(image);
    }

    /** A host-visible, mapped buffer of size bytes (usage bits are the blaze3d ones, e.g. 9 = MAP_READ|COPY_DST). */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
        // The label and usage are ignored; every buffer is host memory that can be a transfer
        // source and destination.
        return new VkGpuBuffer(size);
    }

    public CommandEncoder createCommandEncoder() {
        return new Encoder();
    }

    static final class VkGpuBuffer extends GpuBuffer {
        final Buffer buffer = new Buffer(VK_BUFFER_USAGE_TRANSFER_DST_BIT | VK_BUFFER_USAGE_TRANSFER_SRC_BIT, MemoryTypes.HOST_MEM);

        VkGpuBuffer(int size) {
            this.buffer.createBuffer(size);
        }

        @Override
        public void close() {
            MemoryManager.freeBuffer(this.buffer.getId(), this.buffer.getAllocation());
        }
    }

    static final class Encoder implements CommandEncoder {
        @Override
        public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, int offset, Runnable callback, int mipLevel) {
            VulkanImage image = ((VkGpuTexture) source).getVulkanImage();
            CommandPool.CommandBuffer commands = DeviceManager.getGraphicsQueue().beginCommands();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                int layout = image.getCurrentLayout();
                VulkanImage.transitionLayout(stack, commands.handle, image, layout, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
                        VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_ACCESS_MEMORY_WRITE_BIT, VK_PIPELINE_STAGE_TRANSFER_BIT, VK_ACCESS_TRANSFER_READ_BIT);
                VkBufferImageCopy.Buffer region = VkBufferImageCopy.calloc(1, stack).bufferOffset(offset);
                region.imageSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).mipLevel(mipLevel).layerCount(1);
                region.imageExtent().set(Math.max(1, image.width >> mipLevel), Math.max(1, image.height >> mipLevel), 1);
                vkCmdCopyImageToBuffer(commands.handle, image.getId(), VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
                        ((VkGpuBuffer) destination).buffer.getId(), region);
                // Back to where it was (an image never written is left readable for shaders).
                int restored = layout == VK_IMAGE_LAYOUT_UNDEFINED ? VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL : layout;
                VulkanImage.transitionLayout(stack, commands.handle, image, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL, restored,
                        VK_PIPELINE_STAGE_TRANSFER_BIT, 0, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_ACCESS_MEMORY_READ_BIT);
            }
            DeviceManager.getGraphicsQueue().submitCommands(commands);
            Vulkan.checkResult(vkWaitForFences(DeviceManager.vkDevice, commands.fence, true, -1L), "Failed to wait for copy");
            commands.reset();
            callback.run();
        }

        @Override
        public GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write) {
            // read and write are ignored: the view covers the whole buffer's mapping, and closing
            // it does nothing.
            Buffer mapped = ((VkGpuBuffer) buffer).buffer;
            ByteBuffer data = MemoryUtil.memByteBuffer(mapped.getDataPtr(), (int) mapped.getBufferSize());
            return new GpuBuffer.MappedView() {
                @Override
                public ByteBuffer data() {
                    return data;
                }

                @Override
                public void close() {
                }
            };
        }
    }
}
