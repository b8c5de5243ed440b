/*
 * Fills the main pass colour attachment with a known byte pattern, points a main RenderTarget at
 * it and takes a screenshot through the mixin. Size and two texels are checked, then the image is
 * written as a PNG and read back to check the same texels. Vulkan and the renderer are set up once
 * for the class and torn down after all its tests.
 */
package net.calnotix.mixin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import net.calnotix.render.engine.VkGpuTexture;
import net.calnotix.render.texture.SpriteUpdateUtil;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.pass.MainPass;
import net.calnotix.vulkan.texture.VulkanImage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.system.MemoryUtil;

/** F2 on the main target reads the main pass colour attachment back from the device. */
class ScreenshotMixinTest {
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

    @Test
    void mainTargetScreenshotIsTheMainPassImage(@TempDir Path dir) throws Exception {
        MainPass mainPass = Renderer.getInstance().getMainPass();
        VulkanImage color = mainPass.getMainFramebuffer().getColorAttachment();
        // Texel (x, y) holds bytes (x, y, 0x80, 0x10) in memory order.
        ByteBuffer pixels = MemoryUtil.memAlloc(color.width * color.height * 4);
        // Four bytes per texel; the byte casts keep only the low eight bits, and the texels
        // checked below need a width above 64 and a height above 255.
        for (int y = 0; y < color.height; y++)
            for (int x = 0; x < color.width; x++) pixels.put((byte) x).put((byte) y).put((byte) 0x80).put((byte) 0x10);
        color.uploadTextureAsync(pixels.flip());
        MemoryUtil.memFree(pixels);
        SpriteUpdateUtil.addTransitionedLayout(color);
        // The id RenderTargetMixin.getColorTextureId gives for the main target.
        int colorId = ((VkGpuTexture) mainPass.getColorAttachment()).glId();
        // The instance initializer sets the protected colorTextureId to the attachment's id, so
        // the screenshot resolves to the main pass image.
        RenderTarget mainTarget = new RenderTarget(true) {
            { this.colorTextureId = colorId; }
        };
        mainTarget.width = color.width;
        mainTarget.height = color.height;

        NativeImage shot = ScreenshotMixin.takeScreenshot(mainTarget);

        // Read as a little-endian int, texel (2, 3) with bytes 02, 03, 80, 10 is 0x10800302, and
        // the forced alpha makes 0xFF800302; texel (64, 255) with bytes 40, FF, 80 gives
        // 0xFF80FF40.
        assertEquals(color.width, shot.getWidth());
        assertEquals(color.height, shot.getHeight());
        // ABGR with alpha forced opaque.
        assertEquals(0xFF800302, shot.getPixelRGBA(2, 3));
        assertEquals(0xFF80FF40, shot.getPixelRGBA(64, 255));
        // The game writes the shot as a PNG.
        Path file = dir.resolve("shot.png");
        shot.writeToFile(file);
        try (NativeImage written = NativeImage.read(Files.newInputStream(file))) {
            assertEquals(shot.getWidth(), written.getWidth());
            assertEquals(0xFF800302, written.getPixelRGBA(2, 3));
            assertEquals(0xFF80FF40, written.getPixelRGBA(64, 255));
        }
    }
}
