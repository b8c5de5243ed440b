/*
 * Runs a one-time development self-test of the GL compatibility provider, turned on by a system
 * property. tick is meant to be called repeatedly. It waits until a provider exists and the Vulkan
 * renderer is recording inside a bound render pass, then runs the probe once. The probe resolves
 * raw GL entry points from the provider and calls them through LWJGL JNI. It then checks the
 * results against the provider's backing objects: VkGlTexture images read back from Vulkan, and
 * VkGlBuffer data. Vulkan validation errors and provider callback faults are counted before and
 * after, and any increase fails the run. On success complete is set and Minecraft can optionally
 * be stopped. Any failure is logged and rethrown.
 */
package net.calnotix.dev;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.calnotix.Initializer;
import net.calnotix.compat.opengl.GlCompatRuntime;
import net.calnotix.gl.VkGlBuffer;
import net.calnotix.gl.VkGlFramebuffer;
import net.calnotix.gl.VkGlTexture;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.texture.ImageUtil;
import net.calnotix.vulkan.texture.VulkanImage;

import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryUtil;

public final class GlProviderDataRuntimeProbe {
    /**
     * Read once at class initialization, for example with -Dcalnotix.devGlProviderDataProbe=true.
     */
    private static final boolean ACTIVE =
            Boolean.getBoolean("calnotix.devGlProviderDataProbe");
    /**
     * A 2x2 image with 4 bytes per pixel, so the source and readback buffers each hold 16 bytes.
     */
    private static final int WIDTH = 2;
    private static final int HEIGHT = 2;
    private static final int BYTES_PER_PIXEL = 4;

    // OpenGL enum values passed to the provider entry points
    private static final int GL_NO_ERROR = 0;
    private static final int GL_INVALID_ENUM = 1280;
    private static final int GL_INVALID_VALUE = 1281;
    private static final int GL_INVALID_OPERATION = 1282;
    private static final int GL_UNPACK_ALIGNMENT = 3317;
    private static final int GL_TEXTURE_2D = 3553;
    private static final int GL_TEXTURE_WIDTH = 4096;
    private static final int GL_TEXTURE_HEIGHT = 4097;
    private static final int GL_UNSIGNED_BYTE = 5121;
    private static final int GL_RGBA = 6408;
    private static final int GL_RGBA8 = 32856;
    private static final int GL_TEXTURE_CUBE_MAP = 34067;
    private static final int GL_ARRAY_BUFFER = 34962;
    private static final int GL_STATIC_DRAW = 35044;
    private static final int GL_FRAMEBUFFER_COMPLETE = 36053;
    private static final int GL_COLOR_ATTACHMENT0 = 36064;
    private static final int GL_FRAMEBUFFER = 36160;

    /**
     * Set only after a full pass. Once it is true, tick returns immediately, and a failure leaves
     * it false.
     */
    private static boolean complete;
    /**
     * Counts every active tick, including ticks spent waiting, and drives the throttled waiting
     * log.
     */
    private static int attempts;

    private GlProviderDataRuntimeProbe() {
    }

    public static void tick() {
        if (!ACTIVE || complete) {
            return;
        }

        attempts++;
        Renderer renderer = Renderer.getInstance();
        // The provider is checked first, because runProbe and address call
        // GlCompatRuntime.provider() without a null check.
        if (GlCompatRuntime.provider() == null || renderer == null
                || !Renderer.isRecording() || renderer.getBoundRenderPass() == null) {
            // Logs on the first attempt and then every 120th, so attempts 1, 120 and 240 are
            // logged and the others stay quiet.
            if (attempts == 1 || attempts % 120 == 0) {
                Initializer.LOGGER.info(
                        "CALNOTIX_GL_PROVIDER_DATA_PROBE waiting_for_render_pass "
                                + "attempt={} recording={} boundRenderPass={}",
                        attempts,
                        Renderer.isRecording(),
                        renderer == null ? null : renderer.getBoundRenderPass());
            }
            return;
        }

        try {
            runProbe();
            complete = true;
            Initializer.LOGGER.info("CALNOTIX_GL_PROVIDER_DATA_PROBE_PASS");
            if (Boolean.getBoolean("calnotix.devGlProviderDataProbeExit")) {
                Minecraft.getInstance().stop();
            }
        } catch (Throwable failure) {
            Initializer.LOGGER.error("CALNOTIX_GL_PROVIDER_DATA_PROBE FAIL", failure);
            throw new RuntimeException("Phase 4.5 provider data probe failed", failure);
        }
    }

    private static void runProbe() {
        // Only the increase in each counter matters, so errors raised before the probe do not fail
        // it.
        int validationBefore = VulkanValidationProbe.errorCount();
        long callbackFaultsBefore = GlCompatRuntime.provider().diagnostics().callbackFaults();
        runTextureProbe();
        runBufferProbe();
        int validationDelta = VulkanValidationProbe.errorCountSince(validationBefore);
        long callbackFaultDelta = GlCompatRuntime.provider().diagnostics().callbackFaults()
                - callbackFaultsBefore;
        require(validationDelta == 0,
                "provider data probe introduced Vulkan validation errors: " + validationDelta);
        require(callbackFaultDelta == 0,
                "provider data probe introduced callback faults: " + callbackFaultDelta);
        Initializer.LOGGER.info(
                "CALNOTIX_GL_PROVIDER_DATA_PROBE_RESULT texture=PASS buffer=PASS "
                        + "callbackFaultDelta={} validationDeltaErrors={}",
                callbackFaultDelta, validationDelta);
    }

    private static void runTextureProbe() {
        // Every symbol is resolved before any GL object exists. A missing entry point therefore
        // throws before anything needs cleanup.
        long genTextures = address("glGenTextures");
        long bindTexture = address("glBindTexture");
        long pixelStore = address("glPixelStorei");
        long texImage = address("glTexImage2D");
        long texSubImage = address("glTexSubImage2D");
        long getTexLevelParameter = address("glGetTexLevelParameteriv");
        long deleteTextures = address("glDeleteTextures");
        long genFramebuffers = address("glGenFramebuffers");
        long bindFramebuffer = address("glBindFramebuffer");
        long framebufferTexture2D = address("glFramebufferTexture2D");
        long checkFramebufferStatus = address("glCheckFramebufferStatus");
        long deleteFramebuffers = address("glDeleteFramebuffers");
        long getError = address("glGetError");

        // Zero marks "not generated", so the finally block deletes only the objects that were
        // actually created.
        int texture = 0;
        int framebuffer = 0;
        IntBuffer textureIds = MemoryUtil.memAllocInt(1);
        IntBuffer framebufferIds = MemoryUtil.memAllocInt(1);
        IntBuffer values = MemoryUtil.memAllocInt(1);
        ByteBuffer source = MemoryUtil.memAlloc(WIDTH * HEIGHT * BYTES_PER_PIXEL);
        ByteBuffer readback = MemoryUtil.memAlloc(WIDTH * HEIGHT * BYTES_PER_PIXEL);
        try {
            putPixels(source, false);

            // Generates one name into the native IntBuffer through its raw address. A zero name
            // counts as failure.
            JNI.callPV(1, MemoryUtil.memAddress(textureIds), genTextures);
            texture = textureIds.get(0);
            require(texture != 0, "provider glGenTextures returned zero");
            JNI.callV(GL_TEXTURE_2D, texture, bindTexture);
            // An alignment of 1 means rows are read with no padding, matching the tightly packed
            // 16-byte source.
            JNI.callV(GL_UNPACK_ALIGNMENT, 1, pixelStore);
            // Drains errors left by the binds and the pixel store, so the next check reports only
            // what glTexImage2D caused.
            clearError(getError, "texture setup");
            JNI.callPV(GL_TEXTURE_2D, 0, GL_RGBA8, WIDTH, HEIGHT, 0,
                    GL_RGBA, GL_UNSIGNED_BYTE,
                    MemoryUtil.memAddress(source), texImage);
            requireNoError(getError, "glTexImage2D");

            // The output slot is zeroed before each query. A query that writes nothing then fails
            // the comparison instead of passing on a stale value.
            values.put(0, 0);
            JNI.callPV(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH,
                    MemoryUtil.memAddress(values), getTexLevelParameter);
            requireNoError(getError, "texture width query");
            require(values.get(0) == WIDTH, "texture width query mismatch: " + values.get(0));
            values.put(0, 0);
            JNI.callPV(GL_TEXTURE_2D, 0, GL_TEXTURE_HEIGHT,
                    MemoryUtil.memAddress(values), getTexLevelParameter);
            requireNoError(getError, "texture height query");
            require(values.get(0) == HEIGHT, "texture height query mismatch: " + values.get(0));

            JNI.callPV(1, MemoryUtil.memAddress(framebufferIds), genFramebuffers);
            framebuffer = framebufferIds.get(0);
            require(framebuffer != 0, "provider glGenFramebuffers returned zero");
            JNI.callV(GL_FRAMEBUFFER, framebuffer, bindFramebuffer);
            JNI.callV(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0,
                    framebufferTexture2D);
            requireNoError(getError, "framebuffer texture attachment");
            int status = JNI.callI(GL_FRAMEBUFFER, checkFramebufferStatus);
            require(status == GL_FRAMEBUFFER_COMPLETE,
                    "provider texture framebuffer incomplete: " + status);
            VulkanImage attachedImage = VkGlFramebuffer.getReadColorAttachment();
            require(attachedImage != null, "provider framebuffer has no readable color attachment");
            // Reference equality requires the framebuffer's read attachment to be the same Vulkan
            // image that backs the GL texture.
            require(attachedImage == VkGlTexture.getTexture(texture).getVulkanImage(),
                    "provider framebuffer attached an unexpected image");
            // The framebuffer is unbound before readback, which reads the Vulkan image directly.
            JNI.callV(GL_FRAMEBUFFER, 0, bindFramebuffer);

            flushForReadback();
            readTexture(attachedImage, readback);
            assertPixels(readback, false);
            Initializer.LOGGER.info(
                    "CALNOTIX_GL_PROVIDER_TEXTURE_PROBE generateBind=PASS upload=PASS "
                            + "width={} height={} framebuffer=PASS pixelRoundtrip=PASS",
                    WIDTH, HEIGHT);

            putPixels(source, true);
            // Replaces the 1x1 region at x=1, y=0, which is pixel 1 and bytes 4 to 7 of the 2x2
            // image. Only those bytes may change.
            JNI.callPV(GL_TEXTURE_2D, 0, 1, 0, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE,
                    MemoryUtil.memAddress(source), texSubImage);
            requireNoError(getError, "glTexSubImage2D");
            flushForReadback();
            readTexture(attachedImage, readback);
            assertPixels(readback, true);
            Initializer.LOGGER.info("CALNOTIX_GL_PROVIDER_TEXTURE_PROBE subimage=PASS "
                    + "unchangedPixels=PASS");

            // A cube-map bind must be rejected with GL_INVALID_ENUM. Then 2D is rebound before the
            // next negative test.
            JNI.callV(GL_TEXTURE_CUBE_MAP, texture, bindTexture);
            requireError(getError, GL_INVALID_ENUM, "unsupported texture target");
            JNI.callV(GL_TEXTURE_2D, texture, bindTexture);
            // A width of -1 with a null data pointer must produce GL_INVALID_VALUE.
            JNI.callPV(GL_TEXTURE_2D, 0, GL_RGBA8, -1, HEIGHT, 0,
                    GL_RGBA, GL_UNSIGNED_BYTE, 0L, texImage);
            requireError(getError, GL_INVALID_VALUE, "invalid texture dimensions");
        } finally {
            // Cleanup unbinds first and flushes pending commands before deleting objects. The id
            // buffers are reused to pass the names to the delete calls.
            JNI.callV(GL_FRAMEBUFFER, 0, bindFramebuffer);
            flushForReadback();
            if (framebuffer != 0) {
                framebufferIds.put(0, framebuffer);
                JNI.callPV(1, MemoryUtil.memAddress(framebufferIds), deleteFramebuffers);
            }
            JNI.callV(GL_TEXTURE_2D, 0, bindTexture);
            if (texture != 0) {
                textureIds.put(0, texture);
                JNI.callPV(1, MemoryUtil.memAddress(textureIds), deleteTextures);
            }
            // The buffers come from MemoryUtil.memAlloc, so they are freed explicitly here rather
            // than left to garbage collection.
            MemoryUtil.memFree(readback);
            MemoryUtil.memFree(source);
            MemoryUtil.memFree(values);
            MemoryUtil.memFree(framebufferIds);
            MemoryUtil.memFree(textureIds);
        }
    }

    private static void runBufferProbe() {
        long genBuffers = address("glGenBuffers");
        long bindBuffer = address("glBindBuffer");
        long bufferData = address("glBufferData");
        long deleteBuffers = address("glDeleteBuffers");
        long getError = address("glGetError");

        int buffer = 0;
        IntBuffer ids = MemoryUtil.memAllocInt(1);
        ByteBuffer source = MemoryUtil.memAlloc(16);
        try {
            // Fills the 16 bytes with i*17, giving 0, 17, 34 and so on up to 255 at i=15. The cast
            // wraps values over 127 to negative bytes, and the comparison is byte against byte.
            for (int i = 0; i < source.capacity(); i++) {
                source.put(i, (byte) (i * 17));
            }
            JNI.callPV(1, MemoryUtil.memAddress(ids), genBuffers);
            buffer = ids.get(0);
            require(buffer != 0, "provider glGenBuffers returned zero");
            JNI.callV(GL_ARRAY_BUFFER, buffer, bindBuffer);
            JNI.callPPV(GL_ARRAY_BUFFER, (long) source.capacity(),
                    MemoryUtil.memAddress(source), GL_STATIC_DRAW, bufferData);
            requireNoError(getError, "non-null glBufferData");

            // The provider's backing object must hold a buffer of the same capacity with identical
            // contents.
            VkGlBuffer backing = VkGlBuffer.getBuffer(buffer);
            require(backing != null && backing.getData() != null
                    && backing.getData().capacity() == source.capacity(),
                    "non-null buffer backing allocation mismatch");
            for (int i = 0; i < source.capacity(); i++) {
                require(backing.getData().get(i) == source.get(i),
                        "buffer byte mismatch at " + i);
            }
            Initializer.LOGGER.info("CALNOTIX_GL_PROVIDER_BUFFER_PROBE generateBind=PASS "
                    + "nonNullData=PASS byteComparison=PASS");

            // A null data pointer with size 32 must resize the same backing object already
            // captured in backing, not a different one.
            JNI.callPPV(GL_ARRAY_BUFFER, 32L, 0L, GL_STATIC_DRAW, bufferData);
            requireNoError(getError, "null glBufferData allocation");
            require(backing.getData() != null && backing.getData().capacity() == 32,
                    "null buffer allocation size mismatch");
            Initializer.LOGGER.info("CALNOTIX_GL_PROVIDER_BUFFER_PROBE nullAllocation=PASS");

            // With no buffer bound, glBufferData must fail with GL_INVALID_OPERATION.
            JNI.callV(GL_ARRAY_BUFFER, 0, bindBuffer);
            JNI.callPPV(GL_ARRAY_BUFFER, (long) source.capacity(), 0L, GL_STATIC_DRAW, bufferData);
            requireError(getError, GL_INVALID_OPERATION, "buffer data without bound buffer");
            // Still with nothing bound, the provider must report GL_INVALID_VALUE for a negative
            // size.
            JNI.callPPV(GL_ARRAY_BUFFER, -1L, 0L, GL_STATIC_DRAW, bufferData);
            requireError(getError, GL_INVALID_VALUE, "negative buffer size");
        } finally {
            JNI.callV(GL_ARRAY_BUFFER, 0, bindBuffer);
            if (buffer != 0) {
                ids.put(0, buffer);
                JNI.callPV(1, MemoryUtil.memAddress(ids), deleteBuffers);
                // Deleting the name must remove the backing object from the provider's lookup.
                require(VkGlBuffer.getBuffer(buffer) == null,
                        "provider buffer delete retained backing object");
            }
            MemoryUtil.memFree(source);
            MemoryUtil.memFree(ids);
        }
        // Reached only when every check, including the delete check in finally, has passed.
        Initializer.LOGGER.info("CALNOTIX_GL_PROVIDER_BUFFER_PROBE delete=PASS backingReleased=PASS");
    }

    private static void readTexture(VulkanImage image, ByteBuffer target) {
        // clear resets the position to 0. memAddress uses the current position, so the download
        // starts at byte 0.
        target.clear();
        ImageUtil.downloadTexture(image, MemoryUtil.memAddress(target));
    }

    /**
     * Relative puts followed by flip leave position 0 and a limit of 16 bytes, or 4 for the
     * sub-image. memAddress then points at the first pixel.
     */
    private static void putPixels(ByteBuffer target, boolean yellowSubimage) {
        target.clear();
        int[] pixels = yellowSubimage
                ? new int[]{255, 255, 0, 255}
                : new int[]{255, 0, 0, 255, 0, 255, 0, 255,
                            0, 0, 255, 255, 255, 255, 255, 255};
        for (int value : pixels) {
            target.put((byte) value);
        }
        target.flip();
    }

    private static void assertPixels(ByteBuffer actual, boolean yellowSubimage) {
        // The expected sub-image result is the first upload with bytes 4 to 7 replaced by the four
        // sub-image values. All other bytes stay as uploaded.
        int[] expected = yellowSubimage
                ? new int[]{255, 0, 0, 255, 255, 255, 0, 255,
                            0, 0, 255, 255, 255, 255, 255, 255}
                : new int[]{255, 0, 0, 255, 0, 255, 0, 255,
                            0, 0, 255, 255, 255, 255, 255, 255};
        for (int i = 0; i < expected.length; i++) {
            // Masking with 0xFF turns a signed byte back into 0 to 255. For example, the stored
            // byte -1 compares as 255.
            require((actual.get(i) & 0xFF) == expected[i],
                    "texture pixel mismatch at byte " + i + " expected="
                            + expected[i] + " actual=" + (actual.get(i) & 0xFF));
        }
    }

    private static void flushForReadback() {
        Renderer renderer = Renderer.getInstance();
        // Submits the recorded commands only while recording, so uploads have run before the image
        // is downloaded.
        if (renderer != null && Renderer.isRecording()) {
            renderer.flushCmds();
        }
    }

    private static long address(String symbol) {
        // The provider returns 0 for a symbol it does not export, which fails here.
        long address = GlCompatRuntime.provider().getFunctionAddress(symbol);
        require(address != 0L, "missing provider address: " + symbol);
        return address;
    }

    private static void clearError(long getError, String operation) {
        int pending;
        // Reads glGetError until it reports no error, draining every queued error.
        do {
            pending = JNI.callI(getError);
        } while (pending != GL_NO_ERROR);
        Initializer.LOGGER.debug("Cleared pre-existing GL error before {}: {}", operation, pending);
    }

    private static void requireNoError(long getError, String operation) {
        // Reads only one queued error. The message shows it in hex, for example 1281 as 0x501.
        int error = JNI.callI(getError);
        require(error == GL_NO_ERROR, operation + " left GL error 0x"
                + Integer.toHexString(error));
    }

    private static void requireError(long getError, int expected, String operation) {
        int error = JNI.callI(getError);
        require(error == expected, operation + " expected GL error 0x"
                + Integer.toHexString(expected) + " actual=0x" + Integer.toHexString(error));
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            // IllegalStateException reaches tick, which logs it and wraps it.
            throw new IllegalStateException(message);
        }
    }

}
