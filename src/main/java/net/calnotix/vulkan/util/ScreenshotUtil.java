/*
 * Reads a colour image back from the GPU into a NativeImage, optionally shrinking it by an integer
 * factor through box averaging. Every overload resolves to a VulkanImage, which the active
 * VkGpuDevice wraps as a GpuTexture. That texture is copied into a temporary GPU buffer and
 * decoded inside a callback passed to copyTextureToBuffer. The callback stores its result in a
 * one-element array that is read after copyTextureToBuffer returns, so an image comes back only if
 * the callback has run by then; the temporary buffer is closed inside the same callback.
 */
package net.calnotix.vulkan.util;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import net.calnotix.compat.blaze3d.buffers.GpuBuffer;
import net.calnotix.compat.blaze3d.systems.CommandEncoder;
import net.calnotix.compat.blaze3d.textures.GpuTexture;
import net.calnotix.compat.blaze3d.textures.TextureFormat;
import net.calnotix.compat.minecraft.util.ARGB;
import net.calnotix.gl.VkGlTexture;
import net.calnotix.render.engine.VkGpuDevice;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.framebuffer.Framebuffer;
import net.calnotix.vulkan.texture.VulkanImage;

import static org.lwjgl.vulkan.VK10.VK_FORMAT_B8G8R8A8_UNORM;

public abstract class ScreenshotUtil {
    /**
     * Full-resolution capture: a mip level of 1 copies pixels one to one.
     */
    public static NativeImage takeScreenshot(RenderTarget renderTarget) {
        return takeScreenshot(renderTarget, 1);
    }

    public static NativeImage takeScreenshot(Framebuffer framebuffer) {
        if (framebuffer == null || framebuffer.getColorAttachment() == null) {
            throw new IllegalStateException("Tried to capture screenshot of an incomplete framebuffer");
        }

        return takeScreenshot(framebuffer.getColorAttachment(), framebuffer.getWidth(), framebuffer.getHeight(), 1);
    }

    public static NativeImage takeScreenshot(RenderTarget renderTarget, int mipLevel) {
        int width = renderTarget.width;
        int height = renderTarget.height;
        // An empty size is rejected up front, before any texture lookup or buffer allocation.
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Tried to capture screenshot of an empty framebuffer");
        }

        VkGlTexture colorTexture = VkGlTexture.getTexture(renderTarget.getColorTextureId());
        // A missing texture or image is passed on as null and reported as an incomplete
        // framebuffer by the core overload.
        VulkanImage vulkanImage = colorTexture != null ? colorTexture.getVulkanImage() : null;
        return takeScreenshot(vulkanImage, width, height, mipLevel);
    }

    public static NativeImage takeScreenshot(VulkanImage vulkanImage, int width, int height, int mipLevel) {
        return takeScreenshot(vulkanImage, width, height, mipLevel, true);
    }

    public static NativeImage takeScreenshot(VulkanImage vulkanImage, int width, int height,
                                             int mipLevel, boolean waitForSubmission) {
        GpuTexture texture = vulkanImage != null
            ? getRenderDevice().gpuTextureFromVulkanImage(vulkanImage)
            : null;
        if (texture == null) {
            throw new IllegalStateException("Tried to capture screenshot of an incomplete framebuffer");
        }

        Renderer renderer = Renderer.getInstance();
        // The flush is skipped when the caller opts out or no renderer instance exists.
        if (waitForSubmission && renderer != null) {
            renderer.flushCmds();
        }

        final int bpp = TextureFormat.RGBA8.pixelSize();

        VkGpuDevice device = getRenderDevice();
        // The buffer is sized for the full source extent at RGBA8 pixel size, whatever the mip
        // level.
        GpuBuffer gpuBuffer = device.createBuffer(() -> "Screenshot buffer", 9, width * height * bpp);

        CommandEncoder commandEncoder = device.createCommandEncoder();

        // The holder array lets the lambda hand its image back, since locals captured by a lambda
        // must be effectively final.
        final NativeImage[] image = new NativeImage[1];
        commandEncoder.copyTextureToBuffer(texture, gpuBuffer,
            0, () -> {
                int pixel;

                try (GpuBuffer.MappedView mappedView = commandEncoder.mapBuffer(gpuBuffer, true, false)) {
                    // Integer division drops trailing pixels: width 5 with mipLevel 2 gives 2
                    // columns, and source column 4 is never read.
                    NativeImage nativeImage = new NativeImage(width / mipLevel, height / mipLevel, false);

                    // BGRA sources are swizzled to RGBA per pixel; other formats are read as they
                    // are.
                    final boolean bgra = vulkanImage.format == VK_FORMAT_B8G8R8A8_UNORM;
                    final int samplesPerBlock = mipLevel * mipLevel;

                    for (int y = 0; y < height / mipLevel; ++y) {
                        for (int x = 0; x < width / mipLevel; ++x) {

                            if (mipLevel == 1) {
                                pixel = mappedView.data().getInt((x + y * width) * bpp);
                                if (bgra) pixel = ColorUtil.BGRAtoRGBA(pixel);
                                // Alpha is forced opaque, so the source's alpha never reaches the
                                // image.
                                nativeImage.setPixelRGBA(x, y, pixel | 0xff000000);
                                continue;
                            }

                            int r, g, b;
                            r = g = b = 0;

                            // Average a mipLevel x mipLevel block of source pixels
                            for (int dx = 0; dx < mipLevel; ++dx) {
                                for (int dy = 0; dy < mipLevel; ++dy) {
                                    pixel = mappedView.data().getInt((
                                        (x * mipLevel + dx) + (y * mipLevel + dy) * width) * bpp);
                                    if (bgra) pixel = ColorUtil.BGRAtoRGBA(pixel);
                                    r += ARGB.red(pixel);
                                    g += ARGB.green(pixel);
                                    b += ARGB.blue(pixel);
                                }
                            }

                            // Averaged pixels also get full alpha, since source alpha is never
                            // summed.
                            pixel = ARGB.color
                                (0xff, r /= samplesPerBlock, g /= samplesPerBlock, b /= samplesPerBlock);
                            nativeImage.setPixelRGBA(x, y, pixel);
                        }
                    }

                    image[0] = nativeImage;
                }

                // This runs after try-with-resources has closed the mapped view, and any close
                // failure is rethrown unchecked.
                try {
                    gpuBuffer.close();
                } catch (Exception exception) {
                    throw new RuntimeException("Failed to close screenshot buffer", exception);
                }
            }, 0);
        if (image[0] == null) {
            throw new IllegalStateException("Screenshot capture did not produce an image");
        }
        return image[0];
    }

    private static VkGpuDevice getRenderDevice() {
        // Every GPU step needs an active device, so its absence raises IllegalStateException
        // instead of returning null.
        VkGpuDevice device = VkGpuDevice.getActive();
        if (device == null) {
            throw new IllegalStateException("Unable to resolve Vulkan render device");
        }
        return device;
    }
}
