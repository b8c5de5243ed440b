// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.texture.VulkanImage (not rebuilt): only what CalnoTix calls.
// A real 2D image (VMA, device-local) with view and sampler; transfer source/destination usage is always
// added so uploads and readbacks work. Uploads copy the bytes to staging before returning.
package net.calnotix.vulkan.texture;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

import net.calnotix.render.texture.ImageUploadHelper;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.memory.MemoryManager;
import net.calnotix.vulkan.memory.buffer.Buffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocationCreateInfo;
import org.lwjgl.vulkan.*;

import static org.lwjgl.vulkan.VK10.*;

public class VulkanImage {
    public final String name;
    public final int width;
    public final int height;
    public final int format;
    public final int formatSize;
    public final int mipLevels;
    public final int usage;

    private long id;
    private long allocation;
    private long imageView;
    private long sampler;
    private int currentLayout = VK_IMAGE_LAYOUT_UNDEFINED;

    private VulkanImage(Builder builder) {
        this.name = builder.name;
        this.width = builder.width;
        this.height = builder.height;
        this.format = builder.format;
        this.mipLevels = builder.mipLevels;
        // Every format counts as four bytes per pixel here, so an R32G32B32A32 image still gets
        // four-byte sizes and offsets; the renderer core's class takes the size from the format.
        this.formatSize = 4;
        this.usage = builder.usage | VK_IMAGE_USAGE_TRANSFER_SRC_BIT | VK_IMAGE_USAGE_TRANSFER_DST_BIT;
    }

    public static Builder builder(int width, int height) {
        return new Builder(width, height);
    }

    private void create(Builder builder) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The image always gets one mip level and one layer, whatever setMipLevels gave,
            // unlike the renderer core's class, which builds the requested count.
            VkImageCreateInfo info = VkImageCreateInfo.calloc(stack).sType$Default().imageType(VK_IMAGE_TYPE_2D)
                    .format(this.format).mipLevels(1).arrayLayers(1).samples(VK_SAMPLE_COUNT_1_BIT)
                    .tiling(VK_IMAGE_TILING_OPTIMAL).usage(this.usage).sharingMode(VK_SHARING_MODE_EXCLUSIVE)
                    .initialLayout(VK_IMAGE_LAYOUT_UNDEFINED);
            info.extent().set(this.width, this.height, 1);
            LongBuffer image = stack.mallocLong(1);
            PointerBuffer allocationOut = stack.mallocPointer(1);
            Vulkan.checkResult(Vma.vmaCreateImage(Vulkan.getAllocator(), info,
                    VmaAllocationCreateInfo.calloc(stack).requiredFlags(VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT),
                    image, allocationOut, null), "Failed to create image " + this.name);
            this.id = image.get(0);
            this.allocation = allocationOut.get(0);

            VkImageViewCreateInfo view = VkImageViewCreateInfo.calloc(stack).sType$Default().image(this.id)
                    .viewType(VK_IMAGE_VIEW_TYPE_2D).format(this.format);
            view.subresourceRange().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).levelCount(1).layerCount(1);
            LongBuffer out = stack.mallocLong(1);
            Vulkan.checkResult(vkCreateImageView(DeviceManager.vkDevice, view, null, out), "Failed to create image view");
            this.imageView = out.get(0);

            int filter = builder.linearFiltering ? VK_FILTER_LINEAR : VK_FILTER_NEAREST;
            int address = builder.clamp ? VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE : VK_SAMPLER_ADDRESS_MODE_REPEAT;
            VkSamplerCreateInfo sampler = VkSamplerCreateInfo.calloc(stack).sType$Default().magFilter(filter).minFilter(filter)
                    .addressModeU(address).addressModeV(address).addressModeW(address).maxLod(0.0f);
            Vulkan.checkResult(vkCreateSampler(DeviceManager.vkDevice, sampler, null, out), "Failed to create sampler");
            this.sampler = out.get(0);
        }
    }

    public long getId() {
        return this.id;
    }

    public long getImageView() {
        return this.imageView;
    }

    public long getSampler() {
        return this.sampler;
    }

    public int getCurrentLayout() {
        return this.currentLayout;
    }

    /** Whole mip 0 from the buffer's position, tightly packed. */
    public void uploadTextureAsync(ByteBuffer buffer) {
        uploadSubTextureAsync(0, this.width, this.height, 0, 0, 0, 0, 0, buffer);
    }

    /** Records a staged copy into the image-upload batch; the source bytes are copied before this returns. */
    public void uploadSubTextureAsync(int mipLevel, int width, int height, int xOffset, int yOffset,
                                      int skipRows, int skipPixels, int rowLength, ByteBuffer buffer) {
        UploadSourceRange.requireAvailable(buffer, width, height, skipRows, skipPixels, rowLength, this.formatSize);
        long size = UploadSourceRange.requiredBytes(width, height, skipRows, skipPixels, rowLength, this.formatSize);
        Buffer staging = ImageUploadHelper.INSTANCE.batch().stage(buffer, size);
        VkCommandBuffer commandBuffer = ImageUploadHelper.INSTANCE.getOrStartCommandBuffer();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            transitionLayout(stack, commandBuffer, this, this.currentLayout, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                    VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_ACCESS_MEMORY_READ_BIT | VK_ACCESS_MEMORY_WRITE_BIT,
                    VK_PIPELINE_STAGE_TRANSFER_BIT, VK_ACCESS_TRANSFER_WRITE_BIT);
            int rowPixels = rowLength == 0 ? width : rowLength;
            VkBufferImageCopy.Buffer region = VkBufferImageCopy.calloc(1, stack)
                    .bufferOffset(((long) skipRows * rowPixels + skipPixels) * this.formatSize)
                    .bufferRowLength(rowLength).bufferImageHeight(0);
            region.imageSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).mipLevel(mipLevel).layerCount(1);
            region.imageOffset().set(xOffset, yOffset, 0);
            region.imageExtent().set(width, height, 1);
            vkCmdCopyBufferToImage(commandBuffer, staging.getId(), this.id, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, region);
        }
    }

    /** Records a layout barrier and updates the tracked layout. */
    public static void transitionLayout(MemoryStack stack, VkCommandBuffer commandBuffer, VulkanImage image,
                                        int oldLayout, int newLayout, int srcStage, int srcAccess, int dstStage, int dstAccess) {
        VkImageMemoryBarrier.Buffer barrier = VkImageMemoryBarrier.calloc(1, stack).sType$Default()
                .oldLayout(oldLayout).newLayout(newLayout).srcAccessMask(srcAccess).dstAccessMask(dstAccess)
                .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED).dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED).image(image.id);
        barrier.subresourceRange().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).levelCount(1).layerCount(1);
        vkCmdPipelineBarrier(commandBuffer, srcStage, dstStage, 0, null, null, barrier);
        image.currentLayout = newLayout;
    }

    /** Destroys the image once all submitted GPU work has completed. */
    /** Plain: nothing samples the image here, so its layout is left as it is. */
    public void readOnlyLayout() {
    }

    public void free() {
        final long image = this.id, memory = this.allocation, view = this.imageView, imageSampler = this.sampler;
        if (image == 0L) return;
        this.id = 0L;
        Runnable destroy = () -> {
            vkDestroySampler(DeviceManager.vkDevice, imageSampler, null);
            vkDestroyImageView(DeviceManager.vkDevice, view, null);
            Vma.vmaDestroyImage(Vulkan.getAllocator(), image, memory);
        };
        MemoryManager manager = MemoryManager.getInstance();
        if (manager != null) manager.addGpuRetirementOp(destroy);
        else destroy.run();
    }

    public static boolean isIntegerFormat(int format) {
        return switch (format) {
            case VK_FORMAT_R8G8B8A8_UINT, VK_FORMAT_R8G8B8A8_SINT, VK_FORMAT_R16G16B16A16_UINT, VK_FORMAT_R16G16B16A16_SINT,
                    VK_FORMAT_R32_UINT, VK_FORMAT_R32_SINT, VK_FORMAT_R32G32B32A32_UINT, VK_FORMAT_R32G32B32A32_SINT -> true;
            default -> false;
        };
    }

    public static boolean isDepthOrStencilFormat(int format) {
        return switch (format) {
            case VK_FORMAT_D16_UNORM, VK_FORMAT_X8_D24_UNORM_PACK32, VK_FORMAT_D32_SFLOAT, VK_FORMAT_S8_UINT,
                    VK_FORMAT_D16_UNORM_S8_UINT, VK_FORMAT_D24_UNORM_S8_UINT, VK_FORMAT_D32_SFLOAT_S8_UINT -> true;
            default -> false;
        };
    }

    public static class Builder {
        final int width;
        final int height;
        String name = "image";
        int format = VK_FORMAT_R8G8B8A8_UNORM;
        int usage = VK_IMAGE_USAGE_SAMPLED_BIT;
        int mipLevels = 1;
        boolean linearFiltering;
        boolean clamp;

        Builder(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Builder setName(String name) { this.name = name; return this; }
        public Builder setFormat(int format) { this.format = format; return this; }
        public Builder setUsage(int usage) { this.usage = usage; return this; }
        public Builder addUsage(int usage) { this.usage |= usage; return this; }
        public Builder setMipLevels(int mipLevels) { this.mipLevels = mipLevels; return this; }
        public Builder setLinearFiltering(boolean linear) { this.linearFiltering = linear; return this; }
        public Builder setClamp(boolean clamp) { this.clamp = clamp; return this; }

        public VulkanImage createVulkanImage() {
            VulkanImage image = new VulkanImage(this);
            image.create(this);
            return image;
        }
    }
}
