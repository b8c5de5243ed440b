/*
 * Translates OpenGL-style entry points into calls on the Vulkan-backed render system and the VkGl
 * texture, buffer, framebuffer and renderbuffer helpers. Each public method either forwards
 * straight through or first runs argument checks. A failed check records an OpenGL error code in
 * the shared compat state's error log through error() and returns without forwarding, so callers
 * see the failure later through getError(). Batch gen and delete methods treat a native address as
 * an array of 4-byte ints and walk it with MemoryUtil, once validArray has bounded the count. All
 * checks run before any forwarding, so a rejected call leaves bindings and objects unchanged.
 */
package net.calnotix.compat.opengl;

import net.calnotix.vulkan.VRenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class GlCompatFunctions {
    /**
     * Upper bound on the count validArray accepts. At this limit an array walk spans 4,000,000
     * bytes, so the offset index * Integer.BYTES cannot overflow.
     */
    private static final int MAX_POINTER_ARRAY_ELEMENTS = 1_000_000;

    private GlCompatFunctions() {
    }

    /**
     * Reads the error most recently recorded by error() and resets the log in one step, so a
     * second call does not report the same error again.
     */
    public static int getError() {
        return VRenderSystem.getCompatState().errors().getAndClear();
    }

    public static long getString(int name) {
        return 0L;
    }

    public static void enable(int capability) {
        VRenderSystem.enableCapability(capability);
    }

    public static void disable(int capability) {
        VRenderSystem.disableCapability(capability);
    }

    public static boolean isEnabled(int capability) {
        return VRenderSystem.getCompatState().isEnabled(capability);
    }

    public static void viewport(int x, int y, int width, int height) {
        VRenderSystem.setViewport(x, y, width, height);
    }

    public static void scissor(int x, int y, int width, int height) {
        VRenderSystem.setScissorBox(x, y, width, height);
    }

    public static void depthMask(boolean enabled) {
        VRenderSystem.depthMask(enabled);
    }

    public static void depthFunc(int function) {
        VRenderSystem.depthFunc(function);
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        VRenderSystem.colorMask(red, green, blue, alpha);
    }

    public static void cullFace(int face) {
        VRenderSystem.setCullFace(face);
    }

    public static void frontFace(int face) {
        VRenderSystem.setFrontFace(face);
    }

    public static void polygonOffset(float factor, float units) {
        VRenderSystem.polygonOffset(factor, units);
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
        VRenderSystem.setClearColor(red, green, blue, alpha);
    }

    public static void clearDepth(double depth) {
        VRenderSystem.clearDepth(depth);
    }

    public static void clearStencil(int stencil) {
        VRenderSystem.clearStencil(stencil);
    }

    public static void clear(int mask) {
        VRenderSystem.clear(mask);
    }

    public static void blendFunc(int source, int destination) {
        VRenderSystem.blendFunc(source, destination);
    }

    public static void blendFuncSeparate(
            int sourceRgb, int destinationRgb, int sourceAlpha, int destinationAlpha) {
        VRenderSystem.blendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
    }

    public static void blendEquation(int equation) {
        VRenderSystem.blendOp(equation);
    }

    public static void blendEquationSeparate(int rgb, int alpha) {
        VRenderSystem.blendOpSeparate(rgb, alpha);
    }

    public static void stencilFunc(int function, int reference, int mask) {
        VRenderSystem.stencilFunc(function, reference, mask);
    }

    public static void stencilMask(int mask) {
        VRenderSystem.stencilMask(mask);
    }

    public static void stencilOp(int fail, int depthFail, int pass) {
        VRenderSystem.stencilOp(fail, depthFail, pass);
    }

    public static void activeTexture(int texture) {
        net.calnotix.gl.VkGlTexture.activeTexture(texture);
    }

    /**
     * Only GL_TEXTURE_2D is accepted. Any other target records GL_INVALID_ENUM, and the current
     * binding stays as it was.
     */
    public static void bindTexture(int target, int texture) {
        if (target != GL11.GL_TEXTURE_2D) {
            error(GL11.GL_INVALID_ENUM);
            return;
        }
        net.calnotix.gl.VkGlTexture.bindTexture(texture);
    }

    public static void pixelStore(int parameter, int value) {
        net.calnotix.gl.VkGlTexture.pixelStoreI(parameter, value);
    }

    /**
     * With GL_TEXTURE_2D the combined check can fail only because no texture is bound, so the
     * ternary picks GL_INVALID_OPERATION. Any other target gives GL_INVALID_ENUM.
     */
    public static void texParameter(int target, int parameter, int value) {
        if (!validTextureTarget(target) || net.calnotix.gl.VkGlTexture.getBoundTexture() == null) {
            error(target == GL11.GL_TEXTURE_2D
                    ? GL11.GL_INVALID_OPERATION
                    : GL11.GL_INVALID_ENUM);
            return;
        }
        net.calnotix.gl.VkGlTexture.texParameteri(target, parameter, value);
    }

    /**
     * Float variant of texParameter, with the same checks and the same choice of error code.
     */
    public static void texParameterf(int target, int parameter, float value) {
        if (!validTextureTarget(target) || net.calnotix.gl.VkGlTexture.getBoundTexture() == null) {
            error(target == GL11.GL_TEXTURE_2D
                    ? GL11.GL_INVALID_OPERATION
                    : GL11.GL_INVALID_ENUM);
            return;
        }
        net.calnotix.gl.VkGlTexture.texParameterf(target, parameter, value);
    }

    /**
     * Writes one fresh id per slot at textures + index * 4, so count 3 fills byte offsets 0, 4 and
     * 8. A count of 0 passes validArray even with a null address and writes nothing.
     */
    public static void genTextures(int count, long textures) {
        if (!validArray(count, textures)) {
            return;
        }
        for (int index = 0; index < count; index++) {
            // The long cast comes before the multiply, so the offset is computed in 64-bit
            // arithmetic.
            MemoryUtil.memPutInt(
                    textures + (long) index * Integer.BYTES,
                    net.calnotix.gl.VkGlTexture.genTextureId());
        }
    }

    /**
     * Each stored id goes to VkGlTexture as read. Unlike the framebuffer and renderbuffer deletes,
     * zero entries are not filtered out here.
     */
    public static void deleteTextures(int count, long textures) {
        if (!validArray(count, textures)) {
            return;
        }
        for (int index = 0; index < count; index++) {
            net.calnotix.gl.VkGlTexture.glDeleteTextures(
                    MemoryUtil.memGetInt(
                            textures + (long) index * Integer.BYTES));
        }
    }

    /**
     * validTextureUpload checks, in order, the target, a non-negative level and size with border
     * 0, and then a bound texture. The data address is forwarded unchanged, including 0.
     */
    public static void texImage2D(
            int target,
            int level,
            int internalFormat,
            int width,
            int height,
            int border,
            int format,
            int type,
            long data) {
        if (!validTextureUpload(target, level, width, height, border)) {
            return;
        }
        net.calnotix.gl.VkGlTexture.texImage2D(
                target, level, internalFormat, width, height, border, format, type, data);
    }

    public static void texSubImage2D(
            int target,
            int level,
            int xOffset,
            int yOffset,
            int width,
            int height,
            int format,
            int type,
            long data) {
        // Sub-image uploads have no border argument, so 0 is passed to meet the border == 0 rule.
        // The x and y offsets are not checked at this layer.
        if (!validTextureUpload(target, level, width, height, 0)) {
            return;
        }
        net.calnotix.gl.VkGlTexture.texSubImage2D(
                target,
                level,
                xOffset,
                yOffset,
                width,
                height,
                format,
                type,
                data);
    }

    /**
     * The output address is checked first, so a null address records GL_INVALID_VALUE before the
     * target is looked at. The result is written as a single int.
     */
    public static void getTexParameteriv(int target, int parameter, long values) {
        if (!validOutput(values) || !validTextureTarget(target)) {
            return;
        }
        if (net.calnotix.gl.VkGlTexture.getBoundTexture() == null) {
            error(GL11.GL_INVALID_OPERATION);
            return;
        }
        MemoryUtil.memPutInt(
                values,
                net.calnotix.gl.VkGlTexture.getTexParameteri(target, parameter));
    }

    public static void getTexLevelParameteriv(int target, int level, int parameter, long values) {
        // A negative level returns with nothing written and no error recorded. A null address or a
        // bad target records its code through the helpers.
        if (!validOutput(values) || !validTextureTarget(target) || level < 0) {
            return;
        }
        if (net.calnotix.gl.VkGlTexture.getBoundTexture() == null) {
            error(GL11.GL_INVALID_OPERATION);
            return;
        }
        MemoryUtil.memPutInt(
                values,
                net.calnotix.gl.VkGlTexture.getTexLevelParameter(target, level, parameter));
    }

    public static void generateMipmap(int target) {
        if (!validTextureTarget(target)) {
            return;
        }
        if (net.calnotix.gl.VkGlTexture.getBoundTexture() == null) {
            error(GL11.GL_INVALID_OPERATION);
            return;
        }
        net.calnotix.gl.VkGlTexture.generateMipmap(target);
    }

    /**
     * Single-name variant of genBuffers that returns the new id directly instead of writing it to
     * memory.
     */
    public static int genBuffer() {
        return net.calnotix.gl.VkGlBuffer.glGenBuffers();
    }

    public static void genBuffers(int count, long buffers) {
        if (!validArray(count, buffers)) {
            return;
        }
        for (int index = 0; index < count; index++) {
            MemoryUtil.memPutInt(
                    buffers + (long) index * Integer.BYTES,
                    net.calnotix.gl.VkGlBuffer.glGenBuffers());
        }
    }

    public static void deleteBuffers(int count, long buffers) {
        if (!validArray(count, buffers)) {
            return;
        }
        for (int index = 0; index < count; index++) {
            net.calnotix.gl.VkGlBuffer.glDeleteBuffers(
                    MemoryUtil.memGetInt(
                            buffers + (long) index * Integer.BYTES));
        }
    }

    /**
     * Name 0 always passes, so it can be used to unbind. A positive name must already resolve in
     * VkGlBuffer. If both the name and the target are bad, GL_INVALID_VALUE is recorded, because
     * the ternary tests unknownName first. For example, GL_ARRAY_BUFFER with a name that was never
     * generated gives GL_INVALID_VALUE.
     */
    public static void bindBuffer(int target, int buffer) {
        boolean unknownName = buffer > 0 && net.calnotix.gl.VkGlBuffer.getBuffer(buffer) == null;
        if (!validBufferTarget(target) || unknownName) {
            error(unknownName ? GL11.GL_INVALID_VALUE : GL11.GL_INVALID_ENUM);
            return;
        }
        net.calnotix.gl.VkGlBuffer.glBindBuffer(target, buffer);
    }

    /**
     * Size is held to the int range because the wrapping call below takes an int length, so the
     * (int) cast on the copy path cannot truncate. For example, a size of 3_000_000_000 is
     * rejected. A bad target also records GL_INVALID_VALUE here, not GL_INVALID_ENUM.
     */
    public static void bufferData(int target, long size, long data, int usage) {
        if (!validBufferTarget(target) || size < 0L || size > Integer.MAX_VALUE) {
            error(GL11.GL_INVALID_VALUE);
            return;
        }
        // For GL_ARRAY_BUFFER, the name the compat state holds as the array-buffer binding must
        // resolve to a live VkGlBuffer, or GL_INVALID_OPERATION is recorded. For other targets the
        // lookup result does not matter.
        if (net.calnotix.gl.VkGlBuffer.getBuffer(VRenderSystem.getCompatState().arrayBuffer())
                == null
                && target == GL15.GL_ARRAY_BUFFER) {
            error(GL11.GL_INVALID_OPERATION);
            return;
        }
        // A zero address allocates size bytes with no contents. Otherwise the size bytes at data
        // are wrapped as a ByteBuffer view and handed over.
        if (data == 0L) {
            net.calnotix.gl.VkGlBuffer.glBufferData(target, size, usage);
        } else {
            net.calnotix.gl.VkGlBuffer.glBufferData(
                    target, MemoryUtil.memByteBuffer(data, (int) size), usage);
        }
    }

    public static void genFramebuffers(int count, long framebuffers) {
        if (!validArray(count, framebuffers)) {
            return;
        }
        for (int index = 0; index < count; index++) {
            MemoryUtil.memPutInt(
                    framebuffers + (long) index * Integer.BYTES,
                    net.calnotix.gl.VkGlFramebuffer.genFramebufferId());
        }
    }

    /**
     * Zero entries are skipped, so name 0 is never passed to deleteFramebuffer.
     */
    public static void deleteFramebuffers(int count, long framebuffers) {
        if (!validArray(count, framebuffers)) {
            return;
        }
        for (int index = 0; index < count; index++) {
            int framebuffer = MemoryUtil.memGetInt(
                    framebuffers + (long) index * Integer.BYTES);
            if (framebuffer != 0) {
                net.calnotix.gl.VkGlFramebuffer.deleteFramebuffer(framebuffer);
            }
        }
    }

    /**
     * The framebuffer calls are forwarded without checks at this layer. Any validation is left to
     * VkGlFramebuffer.
     */
    public static void bindFramebuffer(int target, int framebuffer) {
        net.calnotix.gl.VkGlFramebuffer.bindFramebuffer(target, framebuffer);
    }

    public static void framebufferTexture2D(
            int target, int attachment, int textureTarget, int texture, int level) {
        net.calnotix.gl.VkGlFramebuffer.framebufferTexture2D(
                target, attachment, textureTarget, texture, level);
    }

    public static void framebufferRenderbuffer(int target, int attachment, int renderbufferTarget, int renderbuffer) {
        net.calnotix.gl.VkGlFramebuffer.framebufferRenderbuffer(target, attachment, renderbufferTarget, renderbuffer);
    }

    public static int checkFramebufferStatus(int target) {
        return net.calnotix.gl.VkGlFramebuffer.glCheckFramebufferStatus(target);
    }

    public static void genRenderbuffers(int count, long renderbuffers) {
        if (!validArray(count, renderbuffers)) {
            return;
        }
        for (int index = 0; index < count; index++) {
            MemoryUtil.memPutInt(renderbuffers + (long) index * Integer.BYTES,
                    net.calnotix.gl.VkGlRenderbuffer.genId());
        }
    }

    /**
     * As with framebuffers, zero entries are skipped and every nonzero id is deleted in array
     * order.
     */
    public static void deleteRenderbuffers(int count, long renderbuffers) {
        if (!validArray(count, renderbuffers)) {
            return;
        }
        for (int index = 0; index < count; index++) {
            int renderbuffer = MemoryUtil.memGetInt(renderbuffers + (long) index * Integer.BYTES);
            if (renderbuffer != 0) {
                net.calnotix.gl.VkGlRenderbuffer.deleteRenderbuffer(renderbuffer);
            }
        }
    }

    /**
     * The target is checked before the name. Name 0 unbinds, and a positive name must already
     * exist in VkGlRenderbuffer, or GL_INVALID_VALUE is recorded.
     */
    public static void bindRenderbuffer(int target, int renderbuffer) {
        if (target != GL30.GL_RENDERBUFFER) {
            error(GL11.GL_INVALID_ENUM);
            return;
        }
        if (renderbuffer > 0
                && net.calnotix.gl.VkGlRenderbuffer.getRenderbuffer(renderbuffer) == null) {
            error(GL11.GL_INVALID_VALUE);
            return;
        }
        net.calnotix.gl.VkGlRenderbuffer.bindRenderbuffer(target, renderbuffer);
    }

    /**
     * A wrong target and a negative size both record GL_INVALID_VALUE. Zero width or height passes
     * through. A renderbuffer must be bound, or GL_INVALID_OPERATION is recorded.
     */
    public static void renderbufferStorage(int target, int format, int width, int height) {
        if (target != GL30.GL_RENDERBUFFER || width < 0 || height < 0) {
            error(GL11.GL_INVALID_VALUE);
            return;
        }
        if (net.calnotix.gl.VkGlRenderbuffer.getBound() == null) {
            error(GL11.GL_INVALID_OPERATION);
            return;
        }
        net.calnotix.gl.VkGlRenderbuffer.renderbufferStorage(target, format, width, height);
    }

    /**
     * Returns true only when every check passes, and records the code for the first one that
     * fails. For example, target GL_TEXTURE_2D with level -1 records GL_INVALID_VALUE even when no
     * texture is bound, because the range checks come before the binding check.
     */
    private static boolean validTextureUpload(
            int target, int level, int width, int height, int border) {
        if (!validTextureTarget(target)) {
            return false;
        }
        if (level < 0 || width < 0 || height < 0 || border != 0) {
            error(GL11.GL_INVALID_VALUE);
            return false;
        }
        if (net.calnotix.gl.VkGlTexture.getBoundTexture() == null) {
            error(GL11.GL_INVALID_OPERATION);
            return false;
        }
        return true;
    }

    /**
     * Records GL_INVALID_ENUM itself on failure, so callers that just return on false still leave
     * an error behind.
     */
    private static boolean validTextureTarget(int target) {
        if (target != GL11.GL_TEXTURE_2D) {
            error(GL11.GL_INVALID_ENUM);
            return false;
        }
        return true;
    }

    /**
     * A pure test that records nothing; each caller chooses its own error code. The accepted
     * targets are the array, element-array, pixel-pack and pixel-unpack buffers.
     */
    private static boolean validBufferTarget(int target) {
        return target == GL15.GL_ARRAY_BUFFER
                || target == GL15.GL_ELEMENT_ARRAY_BUFFER
                || target == GL21.GL_PIXEL_PACK_BUFFER
                || target == GL21.GL_PIXEL_UNPACK_BUFFER;
    }

    /**
     * A count of 0 is accepted even with a null address, since nothing will be read or written. A
     * count of -1 or 1_000_001 records GL_INVALID_VALUE.
     */
    private static boolean validArray(int count, long pointer) {
        if (count < 0 || count > MAX_POINTER_ARRAY_ELEMENTS) {
            error(GL11.GL_INVALID_VALUE);
            return false;
        }
        if (count != 0 && pointer == 0L) {
            error(GL11.GL_INVALID_VALUE);
            return false;
        }
        return true;
    }

    private static boolean validOutput(long pointer) {
        if (pointer == 0L) {
            error(GL11.GL_INVALID_VALUE);
            return false;
        }
        return true;
    }

    /**
     * Every check failure in this class goes through here into the shared error log that
     * getError() drains.
     */
    private static void error(int error) {
        VRenderSystem.getCompatState().errors().record(error);
    }
}
