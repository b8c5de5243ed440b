/*
 * Answers glGetInteger-style queries from the Vulkan render system's compat state.
 * integerComponentCount tells a caller how many ints a query yields: 4, 1, or 0 when it is
 * unsupported. writeInteger then stores them at a native address, recording an OpenGL error on a
 * null address or an unknown name. Viewport and scissor box come out as four consecutive ints.
 * Every other accepted name goes through the isSupportedScalar allow-list and is answered by
 * scalar(), which handles a few names itself and otherwise defers to the compat state's
 * getInteger.
 */
package net.calnotix.compat.opengl;

import net.calnotix.vulkan.VRenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryUtil;

public final class GlCompatQueries {
    /**
     * The context version reported for GL_MAJOR_VERSION and GL_MINOR_VERSION, which together read
     * as 3.0.
     */
    public static final int COMPATIBILITY_MAJOR = 3;
    public static final int COMPATIBILITY_MINOR = 0;

    private GlCompatQueries() {
    }

    /**
     * Returns 0 for names writeInteger would reject, so a caller can size its buffer or refuse
     * before writing. For example, GL_VIEWPORT gives 4 and GL_DEPTH_FUNC gives 1.
     */
    public static int integerComponentCount(int query) {
        // Viewport and scissor box are written as four integers.
        if (query == GL11.GL_VIEWPORT || query == GL11.GL_SCISSOR_BOX) {
            return 4;
        }
        return isSupportedScalar(query) ? 1 : 0;
    }

    /**
     * A null address records GL_INVALID_VALUE before the name is examined. An unknown name records
     * GL_INVALID_ENUM and writes nothing. A true result means the destination was filled.
     */
    public static boolean writeInteger(int parameter, long values) {
        if (values == 0L) {
            VRenderSystem.getCompatState().errors().record(GL11.GL_INVALID_VALUE);
            return false;
        }
        if (parameter == GL11.GL_VIEWPORT) {
            // Written as x, y, width, height at byte offsets 0, 4, 8 and 12.
            MemoryUtil.memPutInt(values, VRenderSystem.getCompatState().viewportX());
            MemoryUtil.memPutInt(values + Integer.BYTES,
                    VRenderSystem.getCompatState().viewportY());
            MemoryUtil.memPutInt(values + 2L * Integer.BYTES,
                    VRenderSystem.getCompatState().viewportWidth());
            MemoryUtil.memPutInt(values + 3L * Integer.BYTES,
                    VRenderSystem.getCompatState().viewportHeight());
            return true;
        }
        if (parameter == GL11.GL_SCISSOR_BOX) {
            MemoryUtil.memPutInt(values, VRenderSystem.getCompatState().scissorX());
            MemoryUtil.memPutInt(values + Integer.BYTES,
                    VRenderSystem.getCompatState().scissorY());
            MemoryUtil.memPutInt(values + 2L * Integer.BYTES,
                    VRenderSystem.getCompatState().scissorWidth());
            MemoryUtil.memPutInt(values + 3L * Integer.BYTES,
                    VRenderSystem.getCompatState().scissorHeight());
            return true;
        }
        if (!isSupportedScalar(parameter)) {
            VRenderSystem.getCompatState().errors().record(GL11.GL_INVALID_ENUM);
            return false;
        }
        MemoryUtil.memPutInt(values, scalar(parameter));
        return true;
    }

    /**
     * Public and unguarded, so a name outside the allow-list goes straight to getInteger.
     * Extension count, context flags and profile mask all report 0. The maximum texture size comes
     * from VRenderSystem rather than from the compat state.
     */
    public static int scalar(int parameter) {
        if (parameter == GL30.GL_MAJOR_VERSION) {
            return COMPATIBILITY_MAJOR;
        }
        if (parameter == GL30.GL_MINOR_VERSION) {
            return COMPATIBILITY_MINOR;
        }
        if (parameter == GL30.GL_NUM_EXTENSIONS
                || parameter == GL30.GL_CONTEXT_FLAGS
                || parameter == GL32.GL_CONTEXT_PROFILE_MASK) {
            return 0;
        }
        if (parameter == GL11.GL_MAX_TEXTURE_SIZE) {
            return VRenderSystem.maxSupportedTextureSize();
        }
        return VRenderSystem.getCompatState().getInteger(parameter);
    }

    /**
     * Shared allow-list for integerComponentCount and writeInteger. A name added here must also be
     * answerable by scalar(), whether special-cased or through getInteger.
     */
    private static boolean isSupportedScalar(int parameter) {
        return parameter == GL30.GL_MAJOR_VERSION
                || parameter == GL30.GL_MINOR_VERSION
                || parameter == GL30.GL_NUM_EXTENSIONS
                || parameter == GL30.GL_CONTEXT_FLAGS
                || parameter == GL32.GL_CONTEXT_PROFILE_MASK
                || parameter == GL11.GL_MAX_TEXTURE_SIZE
                || parameter == GL.GL_ACTIVE_TEXTURE
                || parameter == GL.GL_TEXTURE_BINDING_2D
                || parameter == GL.GL_ARRAY_BUFFER_BINDING
                || parameter == GL.GL_ELEMENT_ARRAY_BUFFER_BINDING
                || parameter == GL.GL_VERTEX_ARRAY_BINDING
                || parameter == GL.GL_DRAW_FRAMEBUFFER_BINDING
                || parameter == GL.GL_READ_FRAMEBUFFER_BINDING
                || parameter == GL.GL_RENDERBUFFER_BINDING
                || parameter == GL.GL_CURRENT_PROGRAM
                || parameter == GL.GL_DEPTH_FUNC
                || parameter == GL.GL_DEPTH_WRITEMASK
                || parameter == GL.GL_BLEND_SRC_RGB
                || parameter == GL.GL_BLEND_DST_RGB
                || parameter == GL.GL_BLEND_SRC_ALPHA
                || parameter == GL.GL_BLEND_DST_ALPHA
                || parameter == GL.GL_BLEND_EQUATION_RGB
                || parameter == GL.GL_BLEND_EQUATION_ALPHA
                || parameter == GL.GL_STENCIL_FUNC
                || parameter == GL.GL_STENCIL_REF
                || parameter == GL.GL_STENCIL_VALUE_MASK
                || parameter == GL.GL_STENCIL_WRITEMASK
                || parameter == GL.GL_STENCIL_BACK_FUNC
                || parameter == GL.GL_STENCIL_BACK_REF
                || parameter == GL.GL_STENCIL_BACK_VALUE_MASK
                || parameter == GL.GL_STENCIL_BACK_WRITEMASK
                || parameter == GL.GL_CULL_FACE_MODE
                || parameter == GL.GL_FRONT_FACE
                || parameter == GL.GL_STENCIL_CLEAR_VALUE
                || parameter == GL.GL_PACK_ALIGNMENT
                || parameter == GL.GL_UNPACK_ALIGNMENT
                || parameter == GL.GL_PACK_ROW_LENGTH
                || parameter == GL.GL_UNPACK_ROW_LENGTH
                || parameter == GL.GL_PACK_SKIP_PIXELS
                || parameter == GL.GL_UNPACK_SKIP_PIXELS
                || parameter == GL.GL_PACK_SKIP_ROWS
                || parameter == GL.GL_UNPACK_SKIP_ROWS;
    }
}
