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
     * Mip level 1 means a pixel-for-pixel copy with no averaging.
     */
    public static NativeImage takeScreenshot(RenderTarget renderTarget) {
        return takeScreenshot(renderTarget, 1);
    }

    /**
     * A null framebuffer or attachment is rejected before its size is read.
     */
    public static NativeImage takeScreenshot(Framebuffer framebuffer) {
        if (framebuffer == null || framebuffer.getColorAttachment() == null) {
            throw new IllegalStateException("Tried to capture screenshot of an incomplete framebuffer");
        }

        return takeScreenshot(framebuffer.getColorAttachment(), framebuffer.getWidth(), framebuffer.getHeight(), 1);
    }

    public static NativeImage takeScreenshot(RenderTarget renderTarget, int mipLevel) {
        int width = renderTarget.width;
        int height = renderTarget.height;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Tried to capture screenshot of an empty framebuffer");
        }

        VkGlTexture colorTexture = VkGlTexture.getTexture(renderTarget.getColorTextureId());
        // A missing texture passes null on, which the final overload reports as an incomplete
        // framebuffer.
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
        // Pending commands are submitted before the copy when waitForSubmission is set. Passing
        // false skips the flush.
        if (waitForSubmission && renderer != null) {
            renderer.flushCmds();
        }

        final int bpp = TextureFormat.RGBA8.pixelSize();

        VkGpuDevice device = getRenderDevice();
        // The size is an int product at RGBA8 size. Example: 1920 x 1080 x 4 = 8,294,400 bytes.
        GpuBuffer gpuBuffer = device.createBuffer(() -> "Screenshot buffer", 9, width * height * bpp);

        CommandEncoder commandEncoder = device.createCommandEncoder();

        // The one-element array lets the copy callback hand its image back out of the lambda.
        final NativeImage[] image = new NativeImage[1];
        commandEncoder.copyTextureToBuffer(texture, gpuBuffer,
            0, () -> {
                int ARGBpx;

                // The mapped view is closed by try-with-resources before the buffer itself is
                // closed below.
                try (GpuBuffer.MappedView mappedView = commandEncoder.mapBuffer(gpuBuffer, true, false)) {
                    NativeImage nativeImage = new NativeImage(width / mipLevel, height / mipLevel, false);

                    // Pixels in BGRA order are swapped to RGBA before they are stored.
                    final boolean bgra = vulkanImage.format == VK_FORMAT_B8G8R8A8_UNORM;
                    final int m2 = mipLevel * mipLevel;

                    for (int h = 0; h < height / mipLevel; ++h) {
                        for (int w = 0; w < width / mipLevel; ++w) {

                            if (mipLevel == 1) {
                                ARGBpx = mappedView.data().getInt((w + h * width) * bpp);
                                if (bgra) ARGBpx = ColorUtil.BGRAtoRGBA(ARGBpx);
                                // Alpha is forced opaque whatever the source holds.
                                nativeImage.setPixelRGBA(w, h, ARGBpx | 0xff000000);
                                continue;
                            }

                            int r, g, b;
                            r = g = b = 0;

                            // Average a mipLevel x mipLevel block of source pixels
                            for (int i1 = 0; i1 < mipLevel; ++i1) {
                                for (int i2 = 0; i2 < mipLevel; ++i2) {
                                    ARGBpx = mappedView.data().getInt((
                                        (w * mipLevel + i1) + (h * mipLevel + i2) * width) * bpp);
                                    if (bgra) ARGBpx = ColorUtil.BGRAtoRGBA(ARGBpx);
                                    r += ARGB.red(ARGBpx);
                                    g += ARGB.green(ARGBpx);
                                    b += ARGB.blue(ARGBpx);
                                }
                            }

                            // Alpha is not averaged. Integer division truncates: with mipLevel 2,
                            // a red sum of 1021 / 4 gives 255.
                            ARGBpx = ARGB.color
                                (0xff, r /= m2, g /= m2, b /= m2);
                            nativeImage.setPixelRGBA(w, h, ARGBpx);
                        }
                    }

                    image[0] = nativeImage;
                }

                // The buffer is released inside the callback once reading is done. A close failure
                // is rethrown unchecked.
                try {
                    gpuBuffer.close();
                } catch (Exception exception) {
                    throw new RuntimeException("Failed to close screenshot buffer", exception);
                }
            }, 0);
        // If the callback has not set the image by the time the copy call returns, this throws
        // rather than returning null.
        if (image[0] == null) {
            throw new IllegalStateException("Screenshot capture did not produce an image");
        }
        return image[0];
    }

    private static VkGpuDevice getRenderDevice() {
        VkGpuDevice device = VkGpuDevice.getActive();
        if (device == null) {
            throw new IllegalStateException("Unable to resolve Vulkan render device");
        }
        return device;
    }
}
