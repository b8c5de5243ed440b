// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.VRenderSystem (not rebuilt): only what CalnoTix calls.
// Each GL-visible state change goes through the one GlCompatState, whose validation decides; nothing is drawn.
package net.calnotix.vulkan;

import org.joml.Matrix4f;

import com.mojang.blaze3d.systems.RenderSystem;
import net.calnotix.vulkan.util.MappedBuffer;

import net.calnotix.compat.opengl.GlCompatState;
import net.calnotix.vulkan.device.DeviceManager;

import org.lwjgl.opengl.GL11;

public abstract class VRenderSystem {
    private static final GlCompatState COMPAT_STATE = new GlCompatState();
    private static final int CLEAR_BITS =
            GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_STENCIL_BUFFER_BIT;

    private static long window;
    private static float polygonOffsetSlope;
    private static float polygonOffsetConstant;

    public static boolean cull = true;

    /** The host hands over its GLFW window (created with GLFW_NO_API) when the renderer comes up. */
    public static void setWindow(long handle) {
        window = handle;
    }

    public static long windowHandle() {
        return window;
    }

    public static GlCompatState getCompatState() {
        return COMPAT_STATE;
    }

    public static int maxSupportedTextureSize() {
        return DeviceManager.deviceProperties != null
                ? DeviceManager.deviceProperties.limits().maxImageDimension2D() : 0;
    }

    public static void enableCapability(int cap) {
        if (COMPAT_STATE.enable(cap) && cap == GL11.GL_CULL_FACE) cull = true;
    }

    public static void disableCapability(int cap) {
        if (COMPAT_STATE.disable(cap) && cap == GL11.GL_CULL_FACE) cull = false;
    }

    public static void enableBlend() { enableCapability(GL11.GL_BLEND); }
    public static void disableBlend() { disableCapability(GL11.GL_BLEND); }
    public static void enableDepthTest() { enableCapability(GL11.GL_DEPTH_TEST); }
    public static void disableDepthTest() { disableCapability(GL11.GL_DEPTH_TEST); }
    public static void enableCull() { enableCapability(GL11.GL_CULL_FACE); }
    public static void disableCull() { disableCapability(GL11.GL_CULL_FACE); }
    public static void enableScissor() { enableCapability(GL11.GL_SCISSOR_TEST); }
    public static void disableScissor() { disableCapability(GL11.GL_SCISSOR_TEST); }
    public static void enablePolygonOffset() { enableCapability(GL11.GL_POLYGON_OFFSET_FILL); }
    public static void disablePolygonOffset() { disableCapability(GL11.GL_POLYGON_OFFSET_FILL); }
    public static void enableColorLogicOp() { enableCapability(GL11.GL_COLOR_LOGIC_OP); }
    public static void disableColorLogicOp() { disableCapability(GL11.GL_COLOR_LOGIC_OP); }

    public static void setViewport(int x, int y, int width, int height) { COMPAT_STATE.setViewport(x, y, width, height); }
    public static void setScissorBox(int x, int y, int width, int height) { COMPAT_STATE.setScissorBox(x, y, width, height); }
    public static void depthMask(boolean enabled) { COMPAT_STATE.setDepthMask(enabled); }
    public static void depthFunc(int function) { COMPAT_STATE.setDepthFunc(function); }
    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) { COMPAT_STATE.setColorMask(red, green, blue, alpha); }
    public static void setCullFace(int face) { COMPAT_STATE.setCullFace(face); }
    public static void setFrontFace(int face) { COMPAT_STATE.setFrontFace(face); }
    public static void setPolygonModeGL(int mode) { COMPAT_STATE.setPolygonMode(mode); }
    public static void logicOp(int operation) { COMPAT_STATE.setLogicOp(operation); }
    public static void setClearColor(float red, float green, float blue, float alpha) { COMPAT_STATE.setClearColor(red, green, blue, alpha); }
    public static void clearDepth(double depth) { COMPAT_STATE.setClearDepth(depth); }
    public static void clearStencil(int stencil) { COMPAT_STATE.setClearStencil(stencil); }
    public static void blendFunc(int source, int destination) { COMPAT_STATE.setBlendFunc(source, destination); }
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) { COMPAT_STATE.setBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha); }
    public static void blendOp(int equation) { COMPAT_STATE.setBlendEquation(equation, equation); }
    public static void blendOpSeparate(int rgb, int alpha) { COMPAT_STATE.setBlendEquation(rgb, alpha); }
    public static void stencilFunc(int function, int reference, int mask) { COMPAT_STATE.setStencilFunc(function, reference, mask); }
    public static void stencilFuncSeparate(int face, int function, int reference, int mask) { COMPAT_STATE.setStencilFuncSeparate(face, function, reference, mask); }
    public static void stencilMask(int mask) { COMPAT_STATE.setStencilMask(mask); }
    public static void stencilMaskSeparate(int face, int mask) { COMPAT_STATE.setStencilMaskSeparate(face, mask); }
    public static void stencilOp(int fail, int depthFail, int pass) { COMPAT_STATE.setStencilOp(fail, depthFail, pass); }
    public static void stencilOpSeparate(int face, int fail, int depthFail, int pass) { COMPAT_STATE.setStencilOpSeparate(face, fail, depthFail, pass); }

    public static void polygonOffset(float factor, float units) {
        polygonOffsetSlope = factor;
        polygonOffsetConstant = units;
    }

    public static float polygonOffsetSlope() { return polygonOffsetSlope; }
    public static float polygonOffsetConstant() { return polygonOffsetConstant; }

    /** GL rules: mask 0 is a no-op, bits other than colour/depth/stencil record GL_INVALID_VALUE. */
    public static void clear(int mask) {
        // Valid bits clear nothing here: a mask made only of colour, depth and stencil bits
        // records no error and touches no buffer, unlike glClear, which clears each buffer the
        // mask selects.
        if ((mask & ~CLEAR_BITS) != 0) {
            COMPAT_STATE.errors().record(GL11.GL_INVALID_VALUE);
        }
    }

    /** Shader light directions (xyz at byte offsets 0, 4, 8); RenderSystem.setShaderLights writes them. */
    public static final MappedBuffer lightDirection0 = new MappedBuffer(16);
    public static final MappedBuffer lightDirection1 = new MappedBuffer(16);
    /** The current VkPrimitiveTopology. */
    public static int topology = 3;
    private static boolean guiRenderPass;

    public static boolean isGuiRenderPass() { return guiRenderPass; }
    public static void setGuiRenderPass(boolean gui) { guiRenderPass = gui; }

    /** One shader colour: it is kept where RenderSystem.getShaderColor() reads it. */
    public static void setShaderColor(float red, float green, float blue, float alpha) {
        RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    /** GL draw mode to VkPrimitiveTopology: points, lines, line strip, triangles, strip, fan. */
    public static void setPrimitiveTopologyGL(int glMode) {
        topology = switch (glMode) {
            case GL11.GL_POINTS -> 0;
            case GL11.GL_LINES -> 1;
            case GL11.GL_LINE_STRIP -> 2;
            case GL11.GL_TRIANGLE_STRIP -> 4;
            case GL11.GL_TRIANGLE_FAN -> 5;
            default -> 3;
        };
    }

    /** Puts back a VkPrimitiveTopology read from {@link #topology}. */
    public static void restorePrimitiveTopology(int storedTopology) { topology = storedTopology; }

    /** GUI draws: straight alpha blending, no depth test, no culling. */
    public static void prepareGuiDrawPipelineState() {
        enableBlend();
        blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        disableDepthTest();
        disableCull();
    }

    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static final Matrix4f projectionMatrix = new Matrix4f();
    private static final Matrix4f mvp = new Matrix4f();

    public static void applyModelViewMatrix(Matrix4f matrix) { modelViewMatrix.set(matrix); }
    public static void applyProjectionMatrix(Matrix4f matrix) { projectionMatrix.set(matrix); }
    public static void calculateMVP() { projectionMatrix.mul(modelViewMatrix, mvp); }
}
