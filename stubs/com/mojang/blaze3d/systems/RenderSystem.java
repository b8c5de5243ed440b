// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.RenderSystem (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.systems;

import net.calnotix.vulkan.VRenderSystem;
import org.joml.Vector3f;

import java.util.function.Supplier;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.pipeline.RenderCall;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.FogShape;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class RenderSystem {
    private static Thread renderThread;

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    private static final ConcurrentLinkedQueue<RenderCall> recordingQueue = new ConcurrentLinkedQueue<>();
    private static final int[] shaderTextures = new int[12];
    private static final float[] shaderColor = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] shaderFogColor = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static Matrix4f textureMatrix = new Matrix4f();
    private static Matrix3f inverseViewRotationMatrix = new Matrix3f();
    @Nullable
    private static ShaderInstance shader;

    /**
     * Only the render thread counts here; Minecraft's also returns true while the game is still
     * initializing.
     */
    public static boolean isOnRenderThreadOrInit() {
        return isOnRenderThread();
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    public static void assertOnRenderThreadOrInit() {
        assertOnRenderThread();
    }

    /**
     * Queued calls are never run in this stub; Minecraft's runs them later through replayQueue.
     */
    public static void recordRenderCall(RenderCall renderCall) {
        recordingQueue.add(renderCall);
    }

    public static void clear(int mask, boolean checkError) {
    }

    public static void setShader(@Nullable ShaderInstance instance) {
        shader = instance;
    }

    @Nullable
    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderTexture(int slot, int id) {
        if (slot >= 0 && slot < shaderTextures.length) {
            shaderTextures[slot] = id;
        }
    }

    public static int getShaderTexture(int slot) {
        return slot >= 0 && slot < shaderTextures.length ? shaderTextures[slot] : 0;
    }

    public static void setProjectionMatrix(Matrix4f matrix) {
        projectionMatrix = new Matrix4f(matrix);
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static Matrix4f getTextureMatrix() {
        return textureMatrix;
    }

    public static Matrix3f getInverseViewRotationMatrix() {
        return inverseViewRotationMatrix;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    /**
     * Does nothing here, where Minecraft's copies the two light directions into the shader's light
     * uniforms.
     */
    public static void setupShaderLights(ShaderInstance instance) {
    }

    public static float getShaderGlintAlpha() {
        return 1.0F;
    }

    public static float getShaderFogStart() {
        return 0.0F;
    }

    public static float getShaderFogEnd() {
        return 1.0F;
    }

    public static float[] getShaderFogColor() {
        return shaderFogColor;
    }

    public static FogShape getShaderFogShape() {
        return FogShape.SPHERE;
    }

    public static float getShaderLineWidth() {
        return 1.0F;
    }

    public static float getShaderGameTime() {
        return 0.0F;
    }

    private static final PoseStack modelViewStack = new PoseStack();
    private static boolean depthTest;
    private static boolean depthMask = true;

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    /**
     * The sorting is dropped here; Minecraft's also keeps it as the current vertex sorting.
     */
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        setProjectionMatrix(matrix);
    }

    public static PoseStack getModelViewStack() {
        return modelViewStack;
    }

    /** Takes the model-view stack's top pose as the model-view matrix. */
    public static void applyModelViewMatrix() {
        modelViewMatrix.set(modelViewStack.last().pose());
    }

    /**
     * Only a flag changes here; Minecraft's also enables the GL depth test.
     */
    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthMask(boolean flag) {
        depthMask = flag;
    }

    /** With the renderer core installed the light directions live in VRenderSystem's uniform data. */
    public static void setShaderLights(Vector3f light0, Vector3f light1) {
        // Writes x, y and z as floats at byte offsets 0, 4 and 8, where Minecraft's keeps the
        // vectors in RenderSystem's own array.
        VRenderSystem.lightDirection0.putFloat(0, light0.x());
        VRenderSystem.lightDirection0.putFloat(4, light0.y());
        VRenderSystem.lightDirection0.putFloat(8, light0.z());
        VRenderSystem.lightDirection1.putFloat(0, light1.x());
        VRenderSystem.lightDirection1.putFloat(4, light1.y());
        VRenderSystem.lightDirection1.putFloat(8, light1.z());
    }
}
