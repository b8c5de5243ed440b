/*
 * Checks ScreenshotUtil.takeScreenshot on a real Vulkan device, once through a RenderTarget whose
 * colour texture id belongs to a VkGpuTexture and once on a VulkanImage given width, height and
 * mip level. Setup registers the render thread before Vulkan and the Renderer start. Each test
 * uploads a 2x2 image with known bytes and compares the ABGR pixels of the returned NativeImage,
 * so each expected value reads right to left as red, green and blue, with alpha 0xFF.
 */
package net.calnotix.vulkan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;
import net.calnotix.render.engine.VkGpuTexture;
import net.calnotix.render.texture.SpriteUpdateUtil;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.texture.VulkanImage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;

/** Screenshots read back a Vulkan image on the real device. */
class ScreenshotUtilTest {
    @BeforeAll
    static void up() {
        RenderSystem.initRenderThread();
        Vulkan.initVulkan();
        Renderer.initRenderer();
    }

    @AfterAll
    static void down() {
        Vulkan.cleanUp();
    }

    /** A 2x2 image whose texel i holds bytes (i, 16+i, 32+i, 7) in memory order. */
    private static VulkanImage imageWithKnownPixels(int format) {
        VulkanImage image = VulkanImage.builder(2, 2).setFormat(format).createVulkanImage();
        ByteBuffer pixels = MemoryUtil.memAlloc(16);
        // Texel i is the one at x = i % 2, y = i / 2; texel 1, for example, holds bytes (1, 17,
        // 33, 7).
        for (int i = 0; i < 4; i++) pixels.put((byte) i).put((byte) (16 + i)).put((byte) (32 + i)).put((byte) 7);
        image.uploadTextureAsync(pixels.flip());
        MemoryUtil.memFree(pixels);
        SpriteUpdateUtil.addTransitionedLayout(image);
        return image;
    }

    @Test
    void renderTargetScreenshotKeepsRgbaAndForcesAlpha() {
        VulkanImage image = imageWithKnownPixels(VK10.VK_FORMAT_R8G8B8A8_UNORM);
        int glId = new VkGpuTexture(image).glId();
        // colorTextureId is protected, so an anonymous subclass sets it to the texture's id and
        // the screenshot finds the Vulkan image through that id.
        RenderTarget target = new RenderTarget(false) {
            { this.colorTextureId = glId; }
        };
        target.width = 2;
        target.height = 2;

        NativeImage shot = ScreenshotUtil.takeScreenshot(target);

        // NativeImage holds ABGR: red in the low byte.
        assertEquals(0xFF201000, shot.getPixelRGBA(0, 0));
        // Pixel (1, 1) is texel 3, bytes (3, 19, 35, 7), giving red 0x03, green 0x13, blue 0x23.
        assertEquals(0xFF231303, shot.getPixelRGBA(1, 1));
        target.width = 0;
        // A target with zero width is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ScreenshotUtil.takeScreenshot(target));
        image.free();
    }

    @Test
    void bgraImageIsSwappedToRgba() {
        VulkanImage image = imageWithKnownPixels(VK10.VK_FORMAT_B8G8R8A8_UNORM);

        NativeImage shot = ScreenshotUtil.takeScreenshot(image, 2, 2, 1);

        // In BGRA memory order texel 0 reads as blue 0, green 16 and red 32, so red 0x20 moves to
        // the low byte.
        assertEquals(0xFF001020, shot.getPixelRGBA(0, 0));
        assertEquals(0xFF011121, shot.getPixelRGBA(1, 0));
        image.free();
    }

    @Test
    void mipLevelTwoAveragesEachBlockIntoAHalfSizeImage() {
        VulkanImage image = imageWithKnownPixels(VK10.VK_FORMAT_R8G8B8A8_UNORM);

        // Level 1 keeps the full 2x2 size, as the BGRA test reads pixel (1, 0); level 2 halves
        // each side to 1x1.
        NativeImage shot = ScreenshotUtil.takeScreenshot(image, 2, 2, 2);

        assertEquals(1, shot.getWidth());
        assertEquals(1, shot.getHeight());
        // The averages of bytes 0..3, 16..19 and 32..35 are 1, 17 and 33.
        assertEquals(0xFF211101, shot.getPixelRGBA(0, 0));
        image.free();
    }
}
