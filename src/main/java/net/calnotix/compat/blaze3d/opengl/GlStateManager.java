package net.calnotix.compat.blaze3d.opengl;

import net.calnotix.gl.VkGlTexture;
import net.calnotix.vulkan.VRenderSystem;

/**
 * GlStateManager-style entry points for code that drives render state directly. Every call goes to
 * VRenderSystem or VkGlTexture, so the GL-visible compat state stays in step with Vulkan.
 */
public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _viewport(int x, int y, int width, int height) {
        VRenderSystem.setViewport(x, y, width, height);
    }

    /** With checkError set, the error this clear left behind is read and dropped. */
    public static void _clear(int mask, boolean checkError) {
        VRenderSystem.clear(mask);
        if (checkError) {
            VRenderSystem.getCompatState().errors().getAndClear();
        }
    }

    public static void _colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        VRenderSystem.colorMask(red, green, blue, alpha);
    }

    public static void _disableDepthTest() {
        VRenderSystem.disableDepthTest();
    }

    public static void _enableDepthTest() {
        VRenderSystem.enableDepthTest();
    }

    public static void _depthMask(boolean enabled) {
        VRenderSystem.depthMask(enabled);
    }

    public static void _disableBlend() {
        VRenderSystem.disableBlend();
    }

    public static void _enableBlend() {
        VRenderSystem.enableBlend();
    }

    public static void _blendFunc(int source, int destination) {
        VRenderSystem.blendFunc(source, destination);
    }

    public static void _activeTexture(int texture) {
        VkGlTexture.activeTexture(texture);
    }

    public static void _bindTexture(int texture) {
        VkGlTexture.bindTexture(texture);
    }
}
