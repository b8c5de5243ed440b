// Stand-in for the Vulkan renderer core's net.calnotix.gl.VkGlRenderbuffer (not rebuilt): only what CalnoTix calls.
// GL renderbuffer names over a table; storage records the Vulkan format chosen for the device, no image is made.
package net.calnotix.gl;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.calnotix.compat.opengl.FormatCapabilitySelector;
import net.calnotix.compat.opengl.GlFormatTranslator;
import net.calnotix.vulkan.VRenderSystem;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class VkGlRenderbuffer {
    private static final Int2ObjectOpenHashMap<VkGlRenderbuffer> RENDERBUFFERS = new Int2ObjectOpenHashMap<>();
    private static int nextId = 1;
    private static int bound;

    int width;
    int height;
    /** 0 until storage is specified. */
    int vkFormat;

    public static int genId() {
        int id = nextId++;
        RENDERBUFFERS.put(id, new VkGlRenderbuffer());
        return id;
    }

    public static void bindRenderbuffer(int target, int id) {
        bound = id;
        VRenderSystem.getCompatState().bindRenderbuffer(id);
    }

    public static void renderbufferStorage(int target, int internalFormat, int width, int height) {
        VkGlRenderbuffer renderbuffer = getBound();
        if (renderbuffer == null) return;
        GlFormatTranslator.FormatRequest request;
        try {
            request = GlFormatTranslator.translate(internalFormat);
        } catch (IllegalArgumentException unknownFormat) {
            VRenderSystem.getCompatState().errors().record(GL11.GL_INVALID_ENUM);
            return;
        }
        FormatCapabilitySelector.Selection selection = request.isColor()
                ? FormatCapabilitySelector.selectForDevice(request, 0)
                : FormatCapabilitySelector.selectForDevice(request, FormatCapabilitySelector.COMPATIBILITY_DEPTH_STENCIL_FEATURES);
        if (!selection.supported()) {
            VRenderSystem.getCompatState().errors().record(GL11.GL_INVALID_OPERATION);
            return;
        }
        renderbuffer.width = width;
        renderbuffer.height = height;
        renderbuffer.vkFormat = selection.format();
    }

    public static void deleteRenderbuffer(int id) {
        VkGlRenderbuffer renderbuffer = RENDERBUFFERS.remove(id);
        if (renderbuffer == null) return;
        VkGlFramebuffer.ATTACHMENTS.retire(renderbuffer);
        if (bound == id) bindRenderbuffer(GL30.GL_RENDERBUFFER, 0);
    }

    public static VkGlRenderbuffer getRenderbuffer(int id) {
        return RENDERBUFFERS.get(id);
    }

    public static VkGlRenderbuffer getBound() {
        return RENDERBUFFERS.get(bound);
    }
}
