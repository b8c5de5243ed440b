/*
 * Runs a one-shot culling check against the Vulkan-backed GL emulation when the
 * calnotix.devRasterStateProbe system property is true. tick is polled repeatedly and proceeds
 * only once the renderer is recording inside a bound render pass. runProbe then builds a 64x64
 * offscreen framebuffer and, under five cull-face/front-face combinations, draws a red and a green
 * triangle of opposite winding. After each draw it reads the color texture back and checks which
 * half holds drawn pixels. The static activeColorTexture and activeFramebuffer fields carry the
 * probe's own objects from creation through readback, and through the rebind done when each
 * readback closes. A pass also requires no new Vulkan validation errors, and a finally block
 * resets all touched state.
 */
package net.calnotix.dev;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.calnotix.Initializer;
import net.calnotix.gl.VkGlFramebuffer;
import net.calnotix.gl.VkGlRenderbuffer;
import net.calnotix.gl.VkGlTexture;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class RasterStateRuntimeProbe {
    /**
     * Read once at class load, so setting the property later has no effect; the exit flag in tick
     * is read only at the moment of success.
     */
    private static final boolean ACTIVE = Boolean.getBoolean("calnotix.devRasterStateProbe");
    private static final int WIDTH = 64;
    private static final int HEIGHT = 64;

    /**
     * Set only after a successful run, which turns tick into a no-op; a failure leaves it false.
     */
    private static boolean complete;
    /**
     * Counts every tick call that reaches the render-pass check, including the successful one, and
     * paces the waiting log.
     */
    private static int attempts;
    /**
     * Set by createColorTexture and read by readback; it keeps the id even after the texture is
     * deleted.
     */
    private static int activeColorTexture;
    /**
     * Set by createFramebuffer so PixelReadback.close can rebind the probe framebuffer after each
     * readback unbinds it.
     */
    private static int activeFramebuffer;

    private RasterStateRuntimeProbe() {
    }

    public static void tick() {
        if (!ACTIVE || complete) {
            return;
        }

        attempts++;
        Renderer renderer = Renderer.getInstance();
        if (renderer == null || !Renderer.isRecording() || renderer.getBoundRenderPass() == null) {
            // Logs on the first wait and then on every 120th attempt (120, 240, ...) so a long
            // wait does not flood the log.
            if (attempts == 1 || attempts % 120 == 0) {
                Initializer.LOGGER.info("CALNOTIX_RASTER_STATE_PROBE waiting_for_render_pass attempt={} recording={} boundRenderPass={}",
                        attempts, Renderer.isRecording(), renderer == null ? null : renderer.getBoundRenderPass());
            }
            return;
        }

        // Any failure, including a failing case or a nonzero validation-error delta, is logged and
        // rethrown wrapped, so it propagates to tick's caller.
        try {
            runProbe();
            complete = true;
            Initializer.LOGGER.info("CALNOTIX_RASTER_STATE_PROBE_PASS validationDeltaErrors=0");
            if (Boolean.getBoolean("calnotix.devRasterStateProbeExit")) {
                Minecraft.getInstance().stop();
            }
        } catch (Throwable failure) {
            Initializer.LOGGER.error("CALNOTIX_RASTER_STATE_PROBE_FAIL", failure);
            throw new RuntimeException("Phase 3.5 raster state probe failed", failure);
        }
    }

    private static void runProbe() {
        // The baseline is taken before any probe object is created, so only errors raised during
        // this run count toward the delta.
        int validationErrorsBefore = VulkanValidationProbe.errorCount();
        // Ids start at 0 so the finally block can tell which objects were actually created and
        // delete only those.
        int colorTexture = 0;
        int depthStencil = 0;
        int framebuffer = 0;
        boolean posePushed = false;
        try {
            colorTexture = createColorTexture(WIDTH, HEIGHT);
            depthStencil = createDepthStencilRenderbuffer(WIDTH, HEIGHT);
            framebuffer = createFramebuffer(colorTexture, depthStencil);
            // Checked while the framebuffer that createFramebuffer left bound is still current.
            if (VkGlFramebuffer.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("raster probe framebuffer is incomplete");
            }

            prepareMatricesAndState();
            // Set only after prepareMatricesAndState returns, so restoreMatrices pops the
            // model-view stack only once the push has happened.
            posePushed = true;
            // Each case passes cull enable, cull face, front face and whether the left (red) and
            // right (green) triangle should show; with culling off both must appear, and with
            // front-and-back culling neither may.
            runCase("cull_disabled", false, GL11.GL_BACK, GL11.GL_CCW, true, true);
            runCase("back_ccw", true, GL11.GL_BACK, GL11.GL_CCW, true, false);
            runCase("front_ccw", true, GL11.GL_FRONT, GL11.GL_CCW, false, true);
            runCase("back_cw", true, GL11.GL_BACK, GL11.GL_CW, false, true);
            runCase("front_and_back", true, GL11.GL_FRONT_AND_BACK, GL11.GL_CCW, false, false);

            int validationDeltaErrors = VulkanValidationProbe.errorCountSince(validationErrorsBefore);
            if (validationDeltaErrors != 0) {
                throw new IllegalStateException("raster probe added Vulkan validation errors: " + validationDeltaErrors);
            }
        } finally {
            // Whatever the outcome, this restores back-face culling, CCW winding, depth test and
            // writes, no stencil and white shader color, so later frames do not inherit probe
            // state.
            VRenderSystem.setCullFace(GL11.GL_BACK);
            VRenderSystem.setFrontFace(GL11.GL_CCW);
            VRenderSystem.enableCull();
            VRenderSystem.disableCapability(GL11.GL_STENCIL_TEST);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            if (framebuffer != 0) {
                // The framebuffer is unbound and pending commands are flushed before deletion, so
                // nothing recorded still targets it.
                VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
                flushForReadback();
                VkGlFramebuffer.deleteFramebuffer(framebuffer);
            }
            if (depthStencil != 0) {
                VkGlRenderbuffer.deleteRenderbuffer(depthStencil);
            }
            if (colorTexture != 0) {
                VkGlTexture.glDeleteTextures(colorTexture);
            }
            if (posePushed) {
                restoreMatrices();
            }
        }
    }

    private static void runCase(String name, boolean cullEnabled, int cullFace, int frontFace,
                                boolean expectedLeft, boolean expectedRight) {
        // Cull state and winding are set before the clear and the draws, so both triangles of a
        // case see the same state.
        VRenderSystem.setCullFace(cullFace);
        VRenderSystem.setFrontFace(frontFace);
        if (cullEnabled) {
            VRenderSystem.enableCull();
        } else {
            VRenderSystem.disableCull();
        }
        VRenderSystem.setClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        // Clears to opaque black so color left by the previous case cannot be counted; black fails
        // both color tests in countColor.
        VRenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

        // The left triangle keeps its winding, the right one is reversed, so culling hits them differently.
        drawTriangle(-0.95F, -0.75F, -0.15F, -0.75F, -0.55F, 0.55F, 1.0F, 0.0F, 0.0F, false);
        drawTriangle(0.15F, -0.75F, 0.95F, -0.75F, 0.55F, 0.55F, 0.0F, 1.0F, 0.0F, true);

        // The try block frees the readback buffer and rebinds the probe framebuffer before the
        // next case draws.
        try (PixelReadback pixels = readback(colorTextureForCurrentFramebuffer())) {
            int leftPixels = countColor(pixels.pixels(), 0, WIDTH / 2, true);
            int rightPixels = countColor(pixels.pixels(), WIDTH / 2, WIDTH, false);
            // More than 8 matching pixels counts as drawn. Each triangle is 0.8 wide by 1.3 tall
            // in clip space, 0.52 of the 4.0 clip area, so roughly 530 of the 4096 pixels, which
            // leaves the threshold room for stray edge pixels.
            boolean actualLeft = leftPixels > 8;
            boolean actualRight = rightPixels > 8;
            if (actualLeft != expectedLeft || actualRight != expectedRight) {
                throw new IllegalStateException(name + " expected left/right="
                        + expectedLeft + "/" + expectedRight
                        + " actual=" + actualLeft + "/" + actualRight
                        + " pixels=" + leftPixels + "/" + rightPixels);
            }
            Initializer.LOGGER.info("CALNOTIX_RASTER_STATE_PROBE case={} expected={}/{} actual={}/{} pixels={}/{}",
                    name, expectedLeft, expectedRight, actualLeft, actualRight, leftPixels, rightPixels);
        }
    }

    /**
     * Returns the texture recorded by createColorTexture; it does not query the bound framebuffer.
     */
    private static int colorTextureForCurrentFramebuffer() {
        return activeColorTexture;
    }

    private static int createColorTexture(int width, int height) {
        int texture = VkGlTexture.genTextureId();
        VkGlTexture.bindTexture(texture);
        VkGlTexture.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        VkGlTexture.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // Null data allocates 64x64 RGBA8 storage without uploading any pixels.
        VkGlTexture.texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        activeColorTexture = texture;
        return texture;
    }

    private static int createDepthStencilRenderbuffer(int width, int height) {
        int renderbuffer = VkGlRenderbuffer.genId();
        VkGlRenderbuffer.bindRenderbuffer(GL30.GL_RENDERBUFFER, renderbuffer);
        // Uses a combined 24-bit depth and 8-bit stencil format, attached as a single
        // depth-stencil attachment in createFramebuffer.
        VkGlRenderbuffer.renderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH24_STENCIL8, width, height);
        return renderbuffer;
    }

    private static int createFramebuffer(int colorTexture, int depthStencil) {
        int framebuffer = VkGlFramebuffer.genFramebufferId();
        activeFramebuffer = framebuffer;
        VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        VkGlFramebuffer.framebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, colorTexture, 0);
        VkGlFramebuffer.framebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                GL30.GL_RENDERBUFFER, depthStencil);
        // Binds again after attaching so the probe framebuffer is left current for the
        // completeness check and the draws.
        VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        return framebuffer;
    }

    private static void prepareMatricesAndState() {
        // Identity projection and model-view make vertex x/y land directly in clip space, so the
        // triangle coordinates stay within -1..1.
        RenderSystem.setProjectionMatrix(new Matrix4f().identity(), VertexSorting.ORTHOGRAPHIC_Z);
        RenderSystem.getModelViewStack().pushPose();
        RenderSystem.getModelViewStack().last().pose().identity();
        RenderSystem.applyModelViewMatrix();
        VRenderSystem.disableBlend();
        // Depth test and depth writes are off so each triangle's visibility depends only on
        // culling.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        VRenderSystem.disableCapability(GL11.GL_STENCIL_TEST);
    }

    private static void restoreMatrices() {
        RenderSystem.getModelViewStack().popPose();
        RenderSystem.applyModelViewMatrix();
    }

    private static void drawTriangle(float ax, float ay, float bx, float by, float cx, float cy,
                                     float red, float green, float blue, boolean reverse) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder builder = Tesselator.getInstance().getBuilder();
        // Each draw starts a fresh builder pass that drawWithShader uploads and draws immediately.
        builder.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        if (!reverse) {
            vertex(builder, ax, ay, red, green, blue);
            vertex(builder, bx, by, red, green, blue);
            vertex(builder, cx, cy, red, green, blue);
        } else {
            // Swapping b and c reverses winding: the left triangle
            // (-0.95,-0.75),(-0.15,-0.75),(-0.55,0.55) runs counterclockwise in x/y, while the
            // right triangle emitted as a,c,b runs clockwise.
            vertex(builder, ax, ay, red, green, blue);
            vertex(builder, cx, cy, red, green, blue);
            vertex(builder, bx, by, red, green, blue);
        }
        BufferUploader.drawWithShader(builder.end());
    }

    private static void vertex(BufferBuilder builder, float x, float y, float red, float green, float blue) {
        // z is 0 and alpha 1 because depth testing and blending are off for these draws.
        builder.vertex(x, y, 0.0D).color(red, green, blue, 1.0F).endVertex();
    }

    private static PixelReadback readback(int colorTexture) {
        // Unbinds and flushes so the recorded draws are submitted before the texture contents are
        // copied out.
        VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        flushForReadback();
        VkGlTexture.bindTexture(colorTexture);
        // Allocates 4 bytes per RGBA8 texel, 64*64*4 = 16384 bytes, off-heap; PixelReadback.close
        // frees it.
        ByteBuffer pixels = MemoryUtil.memAlloc(WIDTH * HEIGHT * 4);
        VkGlTexture.getTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
                MemoryUtil.memAddress(pixels));
        return new PixelReadback(pixels);
    }

    private static int countColor(ByteBuffer pixels, int minX, int maxX, boolean red) {
        int count = 0;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = minX; x < maxX; x++) {
                // Rows are tightly packed at WIDTH texels; for x=10, y=2 the red byte is at
                // (2*64+10)*4 = 552 and the green byte at 553.
                int offset = (y * WIDTH + x) * 4;
                int r = pixels.get(offset) & 0xFF;
                int g = pixels.get(offset + 1) & 0xFF;
                // Red needs r>160 and g<80, and green the reverse, so black background pixels
                // match neither.
                if (red ? (r > 160 && g < 80) : (g > 160 && r < 80)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void flushForReadback() {
        Renderer renderer = Renderer.getInstance();
        // Commands are flushed only while a frame is recording; outside recording the call is
        // skipped.
        if (renderer != null && Renderer.isRecording()) {
            renderer.flushCmds();
        }
    }

    private record PixelReadback(ByteBuffer pixels) implements AutoCloseable {
        @Override
        public void close() {
            // Frees the readback buffer, then rebinds the probe framebuffer that readback unbound
            // so the next case draws into it.
            MemoryUtil.memFree(pixels);
            VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, activeFramebuffer);
        }
    }
}
