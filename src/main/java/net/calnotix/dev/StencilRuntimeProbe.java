/*
 * Runs a one-time runtime check of stencil behaviour in the GL-on-Vulkan layer, but only when the
 * calnotix.devStencilProbe system property is set. tick is polled repeatedly and calls runProbe
 * only once the renderer is recording inside a bound render pass. runProbe builds a 32x32
 * framebuffer from a colour texture and a depth-stencil renderbuffer, draws coloured quads under
 * different stencil settings, reads the texture back and compares single pixels. It then resizes
 * the attachments, checks that deleting attached names leaves a framebuffer complete, and fails on
 * new attachment or lifetime validation errors. Static flags record completion and whether matrix
 * and state changes still need undoing.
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
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class StencilRuntimeProbe {
    /**
     * Read once at class load, so changing the property later has no effect.
     */
    private static final boolean ACTIVE = Boolean.getBoolean("calnotix.devStencilProbe");
    private static final int WIDTH = 32;
    private static final int HEIGHT = 32;
    /**
     * Covers all eight stencil bits and serves both as write mask and compare mask.
     */
    private static final int FULL_MASK = 0xFF;

    /**
     * Set only after a passing run, which turns tick into a no-op; a failing run leaves it false.
     */
    private static boolean complete;
    /**
     * Tells restoreMatricesAndState whether a model-view pose was pushed, so a failure before
     * preparation never pops a pose that was not pushed.
     */
    private static boolean statePrepared;
    /**
     * Counts every active call that got past the first guard, waiting ones included; it only
     * throttles the waiting log.
     */
    private static int attempts;

    private StencilRuntimeProbe() {
    }

    /**
     * Does nothing unless the probe is active and not yet complete, and then waits for a recording
     * renderer with a bound render pass, because the clears and draws need one.
     */
    public static void tick() {
        if (!ACTIVE || complete) {
            return;
        }

        attempts++;
        Renderer renderer = Renderer.getInstance();
        if (renderer == null || !Renderer.isRecording() || renderer.getBoundRenderPass() == null) {
            // Logs the first wait and then every 120th attempt, for example attempts 1, 120 and
            // 240, to keep the log short.
            if (attempts == 1 || attempts % 120 == 0) {
                Initializer.LOGGER.info(
                        "CALNOTIX_STENCIL_PROBE waiting_for_legacy_render_pass attempt={} recording={} boundRenderPass={}",
                        attempts, Renderer.isRecording(), renderer == null ? null : renderer.getBoundRenderPass());
            }
            return;
        }

        try {
            runProbe();
            complete = true;
            Initializer.LOGGER.info("CALNOTIX_STENCIL_PROBE PASS path=legacy_render_pass");
            // A second property lets an automated run shut the client down after a pass.
            if (Boolean.getBoolean("calnotix.devStencilProbeExit")) {
                Minecraft.getInstance().stop();
            }
        } catch (Throwable throwable) {
            Initializer.LOGGER.error("CALNOTIX_STENCIL_PROBE FAIL", throwable);
            // Rethrown rather than swallowed; complete stays false.
            throw new RuntimeException("Phase 2.5 stencil runtime probe failed", throwable);
        }
    }

    /**
     * Each stage builds on the stencil and colour contents left by the stage before, so the order
     * of the steps matters. Every readback samples the left half at x=8 and the right half at
     * x=24.
     */
    private static void runProbe() {
        // Counters are captured before any work, so only messages raised during this probe are
        // judged at the end.
        int validationErrorsBefore = VulkanValidationProbe.errorCount();
        int validationMessagesBefore = VulkanValidationProbe.messageCount();
        // Handles stay 0 until created, which lets the finally block delete only what was actually
        // made.
        int colorTexture = 0;
        int depthStencilRenderbuffer = 0;
        int framebuffer = 0;

        try {
            colorTexture = createColorTexture(WIDTH, HEIGHT);
            depthStencilRenderbuffer = createDepthStencilRenderbuffer(WIDTH, HEIGHT);
            framebuffer = createFramebuffer(colorTexture, depthStencilRenderbuffer);

            if (VkGlFramebuffer.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) !=
                    GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("stencil probe framebuffer is incomplete");
            }

            prepareMatricesAndState();

            VRenderSystem.setClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            VRenderSystem.clearStencil(0);
            VRenderSystem.stencilMask(FULL_MASK);
            // The first clear and the white quad run with the stencil test off, so the clear that
            // follows must erase that white; the black right-half pixel checked later confirms it.
            VRenderSystem.disableCapability(GL11.GL_STENCIL_TEST);
            VRenderSystem.clear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT | GL11C.GL_STENCIL_BUFFER_BIT);

            // Full-screen white quad: x and y both span -1 to 1.
            drawQuad(-1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f);

            VRenderSystem.clear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT | GL11C.GL_STENCIL_BUFFER_BIT);
            VRenderSystem.enableCapability(GL11.GL_STENCIL_TEST);
            // With the depth test off every fragment passes depth, so GL_REPLACE writes reference
            // 1 wherever the yellow left-half quad (x -1 to 0) lands.
            VRenderSystem.stencilFunc(GL11.GL_ALWAYS, 1, FULL_MASK);
            VRenderSystem.stencilMask(FULL_MASK);
            VRenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
            drawQuad(-1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f);

            // Write mask 0 keeps this pass from changing stencil, and the full-screen green quad
            // lands only where stencil equals 1, which is the left half.
            VRenderSystem.stencilFunc(GL11.GL_EQUAL, 1, FULL_MASK);
            VRenderSystem.stencilMask(0);
            VRenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
            drawQuad(-1.0f, 1.0f, 1.0f, 0.0f, 1.0f, 0.0f);

            // In a 32-wide target x=8 maps to -0.5 and x=24 to 0.5 in clip space, so the inside
            // pixel must be green and the outside one the cleared black.
            try (PixelReadback compare = readback(framebuffer, colorTexture)) {
                assertPixel(compare.pixels(), 8, 16, 0, 255, 0, 255, "stencil compare inside");
                assertPixel(compare.pixels(), 24, 16, 0, 0, 0, 255, "stencil compare outside");
            }
            Initializer.LOGGER.info(
                    "CALNOTIX_STENCIL_PROBE stencilWrite=PASS stencilCompare=PASS pixelReadback=PASS");

            // The mask is restored to full before the stencil-only clear because the previous pass
            // left it at 0.
            VRenderSystem.stencilMask(FULL_MASK);
            VRenderSystem.clearStencil(0);
            VRenderSystem.clear(GL11C.GL_STENCIL_BUFFER_BIT);
            VRenderSystem.stencilFunc(GL11.GL_EQUAL, 1, FULL_MASK);
            VRenderSystem.stencilMask(0);
            VRenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
            // With stencil now 0 everywhere, this cyan left-half quad must fail EQUAL 1, so the
            // colour must stay as it was.
            drawQuad(-1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f);

            try (PixelReadback stencilOnlyClear = readback(framebuffer, colorTexture)) {
                assertPixel(stencilOnlyClear.pixels(), 8, 16, 0, 255, 0, 255,
                        "stencil-only clear preserves inside color");
                assertPixel(stencilOnlyClear.pixels(), 24, 16, 0, 0, 0, 255,
                        "stencil-only clear preserves outside color");
            }
            Initializer.LOGGER.info("CALNOTIX_STENCIL_PROBE stencilOnlyClear=PASS");

            // Switching to NOTEQUAL checks that a changed stencil function takes effect: stencil 0
            // now passes everywhere, so the full-screen cyan quad covers both sample points.
            VRenderSystem.stencilFunc(GL11.GL_NOTEQUAL, 1, FULL_MASK);
            VRenderSystem.stencilMask(0);
            VRenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
            drawQuad(-1.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f);

            try (PixelReadback notEqual = readback(framebuffer, colorTexture)) {
                assertPixel(notEqual.pixels(), 8, 16, 0, 255, 255, 255,
                        "stencil NOTEQUAL inside");
                assertPixel(notEqual.pixels(), 24, 16, 0, 255, 255, 255,
                        "stencil NOTEQUAL outside");
            }
            Initializer.LOGGER.info("CALNOTIX_STENCIL_PROBE pipelineStateTransition=PASS");

            // Clears depth and stencil without the colour bit, so the cyan written above must
            // survive.
            VRenderSystem.stencilMask(FULL_MASK);
            VRenderSystem.clearStencil(0);
            VRenderSystem.clear(GL11C.GL_DEPTH_BUFFER_BIT | GL11C.GL_STENCIL_BUFFER_BIT);

            try (PixelReadback depthStencilClear = readback(framebuffer, colorTexture)) {
                assertPixel(depthStencilClear.pixels(), 8, 16, 0, 255, 255, 255,
                        "depth+stencil clear preserves color");
            }
            Initializer.LOGGER.info("CALNOTIX_STENCIL_PROBE depthStencilClear=PASS");

            // Reallocates the same three handles in place, so the finally block below deletes the
            // resized objects.
            runResizeRecreate(colorTexture, depthStencilRenderbuffer, framebuffer);
            runAttachedDeletionLifetimeProbe();

            // Counted only for the log line; only attachment/lifetime errors fail the probe.
            int newErrors = VulkanValidationProbe.errorCountSince(validationErrorsBefore);
            int attachmentOrLifetimeErrors = VulkanValidationProbe
                    .attachmentOrLifetimeErrorCountSince(validationMessagesBefore);
            // Only attachment/lifetime validation errors fail the probe; all others are just reported.
            if (attachmentOrLifetimeErrors != 0) {
                throw new IllegalStateException(
                        "new Phase 2.5-related Vulkan validation errors during stencil probe: "
                                + attachmentOrLifetimeErrors + " "
                                + VulkanValidationProbe.attachmentOrLifetimeErrorsSince(
                                validationMessagesBefore));
            }

            // Reaching this line means the attachment or lifetime count was zero, which is why the
            // log prints a literal 0.
            Initializer.LOGGER.info(
                    "CALNOTIX_STENCIL_PROBE validationErrors={} phase25RelatedValidationErrors=0 validationSummary={}",
                    newErrors, VulkanValidationProbe.summary());
        } finally {
            // Runs on success and on failure, leaving the stencil test off and the write mask full
            // for later rendering.
            VRenderSystem.disableCapability(GL11.GL_STENCIL_TEST);
            VRenderSystem.stencilMask(FULL_MASK);
            if (framebuffer != 0) {
                // Unbinds and flushes before deletion so that recorded work no longer targets this
                // framebuffer.
                VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
                flushForReadback();
                VkGlFramebuffer.deleteFramebuffer(framebuffer);
            }
            if (depthStencilRenderbuffer != 0) {
                VkGlRenderbuffer.deleteRenderbuffer(depthStencilRenderbuffer);
            }
            if (colorTexture != 0) {
                VkGlTexture.glDeleteTextures(colorTexture);
            }
            restoreMatricesAndState();
        }
    }

    /**
     * Reallocates both attachments at 48x48 while they stay attached, then requires the
     * framebuffer to be complete and clearable again. It unbinds and flushes first so the storage
     * is not replaced under a bound target with pending commands.
     */
    private static void runResizeRecreate(int colorTexture,
                                          int depthStencilRenderbuffer,
                                          int framebuffer) {
        VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        flushForReadback();

        VkGlTexture.bindTexture(colorTexture);
        VkGlTexture.texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8,
                48, 48, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        VkGlRenderbuffer.bindRenderbuffer(GL30.GL_RENDERBUFFER, depthStencilRenderbuffer);
        VkGlRenderbuffer.renderbufferStorage(GL30.GL_RENDERBUFFER,
                GL30.GL_DEPTH24_STENCIL8, 48, 48);
        VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        if (VkGlFramebuffer.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) !=
                GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("resized stencil probe framebuffer is incomplete");
        }

        VRenderSystem.setClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        VRenderSystem.clearStencil(0);
        VRenderSystem.stencilMask(FULL_MASK);
        VRenderSystem.clear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT | GL11C.GL_STENCIL_BUFFER_BIT);
        Initializer.LOGGER.info(
                "CALNOTIX_STENCIL_PROBE resizeRecreate=PASS dimensions=48x48");
    }

    /**
     * Uses its own 32x32 set and deletes the texture and renderbuffer names while they are still
     * attached. It then requires the framebuffer to stay complete and accept a clear. The finally
     * block unbinds, flushes and deletes the framebuffer even when the check throws.
     */
    private static void runAttachedDeletionLifetimeProbe() {
        int colorTexture = createColorTexture(WIDTH, HEIGHT);
        int depthStencilRenderbuffer = createDepthStencilRenderbuffer(WIDTH, HEIGHT);
        int framebuffer = createFramebuffer(colorTexture, depthStencilRenderbuffer);

        VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        flushForReadback();

        VkGlTexture.glDeleteTextures(colorTexture);
        VkGlRenderbuffer.deleteRenderbuffer(depthStencilRenderbuffer);

        // The framebuffer must stay complete after its attached names are deleted.
        VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        try {
            if (VkGlFramebuffer.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) !=
                    GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("FBO was detached by deletion of an attached GL name");
            }
            VRenderSystem.setClearColor(0.125f, 0.25f, 0.5f, 1.0f);
            VRenderSystem.clear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT | GL11C.GL_STENCIL_BUFFER_BIT);
        } finally {
            VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            flushForReadback();
            VkGlFramebuffer.deleteFramebuffer(framebuffer);
        }
        Initializer.LOGGER.info("CALNOTIX_STENCIL_PROBE attachedObjectDeletion=PASS");
    }

    /**
     * Passing null data allocates storage without contents; clears and draws fill it later.
     * Nearest filtering is set and the texture is left bound.
     */
    private static int createColorTexture(int width, int height) {
        int texture = VkGlTexture.genTextureId();
        VkGlTexture.bindTexture(texture);
        VkGlTexture.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        VkGlTexture.texParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        VkGlTexture.texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height,
                0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        return texture;
    }

    /**
     * DEPTH24_STENCIL8 supplies the eight stencil bits that FULL_MASK addresses.
     */
    private static int createDepthStencilRenderbuffer(int width, int height) {
        int renderbuffer = VkGlRenderbuffer.genId();
        VkGlRenderbuffer.bindRenderbuffer(GL30.GL_RENDERBUFFER, renderbuffer);
        VkGlRenderbuffer.renderbufferStorage(GL30.GL_RENDERBUFFER,
                GL30.GL_DEPTH24_STENCIL8, width, height);
        return renderbuffer;
    }

    /**
     * Leaves the new framebuffer bound, so the clears and draws that follow target it.
     */
    private static int createFramebuffer(int colorTexture, int depthStencilRenderbuffer) {
        int framebuffer = VkGlFramebuffer.genFramebufferId();
        VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        VkGlFramebuffer.framebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, colorTexture, 0);
        VkGlFramebuffer.framebufferRenderbuffer(GL30.GL_FRAMEBUFFER,
                GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL30.GL_RENDERBUFFER,
                depthStencilRenderbuffer);
        VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        return framebuffer;
    }

    /**
     * Identity projection and model-view let drawQuad pass clip-space coordinates directly.
     * Blending is turned off so colours land exactly for the byte comparison. The depth test and
     * depth writes are turned off so quads never fail depth and the stencil op always uses its
     * depth-pass case. restoreMatricesAndState pops the pose pushed here.
     */
    private static void prepareMatricesAndState() {
        Matrix4f projection = new Matrix4f().identity();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.ORTHOGRAPHIC_Z);
        RenderSystem.getModelViewStack().pushPose();
        RenderSystem.getModelViewStack().last().pose().identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        VRenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        statePrepared = true;
    }

    /**
     * Re-enables blending, the depth test and depth writes, and pops the pose. The flag limits
     * this to once per preparation.
     */
    private static void restoreMatricesAndState() {
        if (!statePrepared) {
            return;
        }
        VRenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.getModelViewStack().popPose();
        RenderSystem.applyModelViewMatrix();
        statePrepared = false;
    }

    /**
     * Every quad spans y from -1 to maxY at z 0 with an opaque colour, and only its x extents
     * vary. Vertices go counter-clockwise around the rectangle.
     */
    private static void drawQuad(float minX, float maxY, float maxX,
                                 float red, float green, float blue) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder builder = Tesselator.getInstance().getBuilder();
        builder.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        builder.vertex(minX, -1.0, 0.0).color(red, green, blue, 1.0f).endVertex();
        builder.vertex(maxX, -1.0, 0.0).color(red, green, blue, 1.0f).endVertex();
        builder.vertex(maxX, maxY, 0.0).color(red, green, blue, 1.0f).endVertex();
        builder.vertex(minX, maxY, 0.0).color(red, green, blue, 1.0f).endVertex();
        BufferUploader.drawWithShader(builder.end());
    }

    /**
     * Unbinds and flushes so the draws reach the texture before getTexImage copies WIDTH*HEIGHT
     * RGBA bytes into off-heap memory. The image layout is logged for diagnosis. The framebuffer
     * is rebound so later draws target it again. The caller owns the buffer and must close the
     * result.
     */
    private static PixelReadback readback(int framebuffer, int colorTexture) {
        VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        flushForReadback();
        VkGlTexture.bindTexture(colorTexture);
        Initializer.LOGGER.info("CALNOTIX_STENCIL_PROBE readback_layout={} texture={}",
                VkGlTexture.getTexture(colorTexture).getVulkanImage().getCurrentLayout(), colorTexture);
        ByteBuffer pixels = MemoryUtil.memAlloc(WIDTH * HEIGHT * 4);
        VkGlTexture.getTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
                MemoryUtil.memAddress(pixels));
        PixelReadback result = new PixelReadback(pixels);
        VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        return result;
    }

    /**
     * Does nothing when no renderer exists or none is recording.
     */
    private static void flushForReadback() {
        Renderer renderer = Renderer.getInstance();
        if (renderer != null && Renderer.isRecording()) {
            renderer.flushCmds();
        }
    }

    /**
     * Pixels are row-major at four bytes each, so (8,16) gives (16*32+8)*4 = 2080. Masking with
     * 0xFF turns signed bytes into 0 to 255. A mismatch in any channel throws with the expected
     * and actual values.
     */
    private static void assertPixel(ByteBuffer pixels, int x, int y,
                                    int expectedRed, int expectedGreen,
                                    int expectedBlue, int expectedAlpha,
                                    String label) {
        int offset = (y * WIDTH + x) * 4;
        int red = pixels.get(offset) & 0xFF;
        int green = pixels.get(offset + 1) & 0xFF;
        int blue = pixels.get(offset + 2) & 0xFF;
        int alpha = pixels.get(offset + 3) & 0xFF;
        if (red != expectedRed || green != expectedGreen || blue != expectedBlue ||
                alpha != expectedAlpha) {
            throw new IllegalStateException(label + " expected=(" +
                    expectedRed + "," + expectedGreen + "," + expectedBlue + "," +
                    expectedAlpha + ") actual=(" + red + "," + green + "," + blue +
                    "," + alpha + ")");
        }
    }

    /**
     * Lets readback buffers be freed by try-with-resources; close must run exactly once per
     * readback.
     */
    private record PixelReadback(ByteBuffer pixels) implements AutoCloseable {
        @Override
        public void close() {
            MemoryUtil.memFree(pixels);
        }
    }
}
