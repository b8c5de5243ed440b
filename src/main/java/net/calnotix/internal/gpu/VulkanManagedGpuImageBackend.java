/*
 * Backs managed GPU images with Vulkan RGBA8 images that use linear filtering and clamped
 * sampling. Full and region uploads both go through the image's async upload methods, register the
 * image for a layout transition, and queue the completion callback on the image upload helper.
 * retire frees the image, and usageFlags derives the Vulkan usage mask from a descriptor.
 */
package net.calnotix.internal.gpu;

import java.nio.ByteBuffer;

import net.calnotix.api.gpu.GpuImageDescriptor;
import net.calnotix.api.gpu.GpuImageUsage;
import net.calnotix.internal.overlay.OverlayManager;
import net.calnotix.render.texture.ImageUploadHelper;
import net.calnotix.render.texture.SpriteUpdateUtil;
import net.calnotix.vulkan.texture.VulkanImage;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;

final class VulkanManagedGpuImageBackend implements ManagedGpuImageBackend {
    @Override
    public Object allocate(GpuImageDescriptor descriptor, int usageFlags) {
        VulkanImage.Builder builder = VulkanImage.builder(descriptor.width(), descriptor.height())
                .setFormat(VK10.VK_FORMAT_R8G8B8A8_UNORM)
                .setUsage(usageFlags)
                .setLinearFiltering(true)
                .setClamp(true)
                .setName(descriptor.debugLabel().isBlank() ? "managed-image" : descriptor.debugLabel());
        return builder.createVulkanImage();
    }

    @Override
    public void upload(Object rawImage, ByteBuffer source, Runnable completion) {
        VulkanImage image = (VulkanImage) rawImage;
        // A direct source is passed as a duplicate without copying. A heap source is copied into
        // native memory, which is freed in finally right after the upload call returns.
        ByteBuffer directCopy = source.isDirect() ? source.duplicate() : MemoryUtil.memAlloc(source.remaining());
        try {
            if (!source.isDirect()) directCopy.put(source.duplicate()).flip();
            image.uploadTextureAsync(directCopy);
            SpriteUpdateUtil.addTransitionedLayout(image);
            ImageUploadHelper.INSTANCE.addCompletionCallback(completion);
        } finally {
            if (!source.isDirect()) MemoryUtil.memFree(directCopy);
        }
    }

    @Override
    public void uploadRegion(Object rawImage, int mipLevel, int x, int y, int width, int height, ByteBuffer source, Runnable completion) {
        VulkanImage image = (VulkanImage) rawImage;
        ByteBuffer directCopy = source.isDirect() ? source.duplicate() : MemoryUtil.memAlloc(source.remaining());
        try {
            if (!source.isDirect()) directCopy.put(source.duplicate()).flip();
            image.uploadSubTextureAsync(mipLevel, width, height, x, y, 0, 0, 0, directCopy);
            // Counts 4 bytes per RGBA8 pixel, so a 16×16 region records 1024 bytes. The long cast
            // keeps large regions from overflowing int.
            OverlayManager.recordPartialImageUpload((long) width * height * 4L);
            SpriteUpdateUtil.addTransitionedLayout(image);
            ImageUploadHelper.INSTANCE.addCompletionCallback(completion);
        } finally {
            if (!source.isDirect()) MemoryUtil.memFree(directCopy);
        }
    }

    @Override public void retire(Object rawImage) { ((VulkanImage) rawImage).free(); }

    /**
     * Every managed image is sampled and can be a transfer destination. The storage bit is added
     * only when the descriptor asks for STORAGE usage.
     */
    static int usageFlags(GpuImageDescriptor descriptor) {
        int flags = VK10.VK_IMAGE_USAGE_SAMPLED_BIT | VK10.VK_IMAGE_USAGE_TRANSFER_DST_BIT;
        if (descriptor.usage().contains(GpuImageUsage.STORAGE)) {
            flags |= VK10.VK_IMAGE_USAGE_STORAGE_BIT;
        }
        return flags;
    }
}
