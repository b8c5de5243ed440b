// Stand-in for the Vulkan renderer core's net.calnotix.gl.VkGlFramebuffer (not rebuilt): only what CalnoTix calls.
// GL framebuffer names over a table with their attachments; completeness follows FramebufferAttachmentSemantics.
package net.calnotix.gl;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.calnotix.compat.opengl.FramebufferAttachmentSemantics;
import net.calnotix.compat.opengl.FramebufferAttachmentSemantics.Attachment;
import net.calnotix.compat.opengl.GlAttachmentLifetime;
import net.calnotix.compat.opengl.GlFormatTranslator;
import net.calnotix.compat.opengl.ImageAspect;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.texture.VulkanImage;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class VkGlFramebuffer {
    /** Deleted textures and renderbuffers are released only once no framebuffer holds them. */
    static final GlAttachmentLifetime<Object> ATTACHMENTS = new GlAttachmentLifetime<>(VkGlFramebuffer::release);
    private static final Int2ObjectOpenHashMap<VkGlFramebuffer> FRAMEBUFFERS = new Int2ObjectOpenHashMap<>();
    private static int nextId = 1;
    private static int drawBound;
    private static int readBound;

    private Object color;
    private Object depth;
    private Object stencil;

    public static int genFramebufferId() {
        int id = nextId++;
        FRAMEBUFFERS.put(id, new VkGlFramebuffer());
        return id;
    }

    /** 0 returns to the main target. */
    public static void bindFramebuffer(int target, int id) {
        if (!validTarget(target)) return;
        if (id != 0 && !FRAMEBUFFERS.containsKey(id)) {
            error(GL11.GL_INVALID_OPERATION);
            return;
        }
        if (target != GL30.GL_READ_FRAMEBUFFER) {
            drawBound = id;
            VRenderSystem.getCompatState().bindDrawFramebuffer(id);
        }
        if (target != GL30.GL_DRAW_FRAMEBUFFER) {
            readBound = id;
            VRenderSystem.getCompatState().bindReadFramebuffer(id);
        }
    }

    public static void deleteFramebuffer(int id) {
        VkGlFramebuffer framebuffer = FRAMEBUFFERS.remove(id);
        if (framebuffer == null) return;
        ATTACHMENTS.detach(framebuffer.color);
        ATTACHMENTS.detach(framebuffer.depth);
        ATTACHMENTS.detach(framebuffer.stencil);
        if (drawBound == id) bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        if (readBound == id) bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
    }

    public static void framebufferTexture2D(int target, int attachment, int textureTarget, int texture, int level) {
        Object resource = texture == 0 ? null : VkGlTexture.getTexture(texture);
        attach(target, attachment, texture, resource);
    }

    public static void framebufferRenderbuffer(int target, int attachment, int renderbufferTarget, int renderbuffer) {
        Object resource = renderbuffer == 0 ? null : VkGlRenderbuffer.getRenderbuffer(renderbuffer);
        attach(target, attachment, renderbuffer, resource);
    }

    public static int glCheckFramebufferStatus(int target) {
        if (!validTarget(target)) return 0;
        VkGlFramebuffer framebuffer = FRAMEBUFFERS.get(target == GL30.GL_READ_FRAMEBUFFER ? readBound : drawBound);
        if (framebuffer == null) return GL30.GL_FRAMEBUFFER_COMPLETE;
        return switch (FramebufferAttachmentSemantics.check(describe(framebuffer.color), describe(framebuffer.depth),
                describe(framebuffer.stencil), true)) {
            case COMPLETE -> GL30.GL_FRAMEBUFFER_COMPLETE;
            case MISSING_ATTACHMENT -> GL30.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT;
            case INCOMPLETE_ATTACHMENT, INCOMPLETE_DIMENSIONS -> GL30.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT;
            case UNSUPPORTED -> GL30.GL_FRAMEBUFFER_UNSUPPORTED;
        };
    }

    public static VulkanImage getReadColorAttachment() {
        VkGlFramebuffer framebuffer = FRAMEBUFFERS.get(readBound);
        return framebuffer != null && framebuffer.color instanceof VkGlTexture texture ? texture.getVulkanImage() : null;
    }

    private static void attach(int target, int attachment, int name, Object resource) {
        if (!validTarget(target)) return;
        VkGlFramebuffer framebuffer = FRAMEBUFFERS.get(target == GL30.GL_READ_FRAMEBUFFER ? readBound : drawBound);
        if (framebuffer == null || name != 0 && resource == null) {
            error(GL11.GL_INVALID_OPERATION);
            return;
        }
        switch (attachment) {
            case GL30.GL_COLOR_ATTACHMENT0 -> framebuffer.color = swap(framebuffer.color, resource);
            case GL30.GL_DEPTH_ATTACHMENT -> framebuffer.depth = swap(framebuffer.depth, resource);
            case GL30.GL_STENCIL_ATTACHMENT -> framebuffer.stencil = swap(framebuffer.stencil, resource);
            case GL30.GL_DEPTH_STENCIL_ATTACHMENT -> {
                framebuffer.depth = swap(framebuffer.depth, resource);
                framebuffer.stencil = swap(framebuffer.stencil, resource);
            }
            default -> error(GL11.GL_INVALID_ENUM);
        }
    }

    private static Object swap(Object previous, Object next) {
        ATTACHMENTS.attach(next);
        ATTACHMENTS.detach(previous);
        return next;
    }

    /** A renderbuffer without storage has no aspect, which makes the framebuffer incomplete. */
    private static Attachment describe(Object resource) {
        if (resource instanceof VkGlRenderbuffer renderbuffer) {
            int aspect = renderbuffer.vkFormat == 0 ? 0 : ImageAspect.forVulkanFormat(renderbuffer.vkFormat).vulkanMask();
            return new Attachment(aspect, renderbuffer.width, renderbuffer.height, renderbuffer);
        }
        if (resource instanceof VkGlTexture texture) {
            int aspect = ImageAspect.COLOR.vulkanMask();
            try {
                GlFormatTranslator.FormatRequest request = GlFormatTranslator.translate(texture.internalFormat());
                aspect = ImageAspect.forVulkanFormat(request.preferredFormats()[0]).vulkanMask();
            } catch (IllegalArgumentException otherFormat) {
                // Formats the translator does not list are colour formats.
            }
            return new Attachment(aspect, texture.width(), texture.height(), texture);
        }
        return null;
    }

    private static void release(Object resource) {
        if (resource instanceof VkGlTexture texture && texture.getVulkanImage() != null) {
            texture.getVulkanImage().free();
        }
    }

    private static boolean validTarget(int target) {
        if (target == GL30.GL_FRAMEBUFFER || target == GL30.GL_READ_FRAMEBUFFER || target == GL30.GL_DRAW_FRAMEBUFFER) {
            return true;
        }
        error(GL11.GL_INVALID_ENUM);
        return false;
    }

    private static void error(int code) {
        VRenderSystem.getCompatState().errors().record(code);
    }
}
