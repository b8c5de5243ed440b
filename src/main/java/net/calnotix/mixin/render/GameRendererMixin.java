/*
 * Hooks GameRenderer so that the dev probes and the world finalisation steps run at fixed points
 * in each frame. At the start of renderLevel the probes tick and CreateFallbackPerfProbe opens a
 * frame, which is closed when renderLevel returns. Before the clear call inside renderLevel, the
 * world is composited. After shaders are reloaded or preloaded, null GUI shader fields are filled
 * from loaded ones. Hand rendering is wrapped with trace markers and a depth capture and clear,
 * and m_172790_ is fixed to infinity.
 */
package net.calnotix.mixin.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.calnotix.dev.CreateFallbackPerfProbe;
import net.calnotix.dev.CreateFallbackSmokeProbe;
import net.calnotix.dev.CreateKineticPerformanceProbe;
import net.calnotix.dev.CreateSchematicRuntimeProbe;
import net.calnotix.dev.ExternalVisualInvalidationRuntimeProbe;
import net.calnotix.dev.GlProviderDataRuntimeProbe;
import net.calnotix.dev.GuiFinalAudit;
import net.calnotix.dev.RasterStateRuntimeProbe;
import net.calnotix.dev.StencilRuntimeProbe;
import net.calnotix.internal.extension.ExtensionBootstrap;
import net.calnotix.internal.gpu.RayTracingManager;
import net.calnotix.internal.gpu.WorldCompositorManager;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    /**
     * Of these seven static shader fields, f_172580_ and f_172581_ are only read, as sources. The
     * other five receive an alias when they are still null.
     */
    @Shadow @Nullable private static ShaderInstance f_172580_;
    @Shadow @Nullable private static ShaderInstance f_172581_;
    @Shadow @Nullable private static ShaderInstance f_285653_;
    @Shadow @Nullable private static ShaderInstance f_285598_;
    @Shadow @Nullable private static ShaderInstance f_285623_;
    @Shadow @Nullable private static ShaderInstance f_285569_;
    @Shadow @Nullable private static ShaderInstance f_172625_;

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void calnotix$stencilRuntimeProbe(float partialTick, long finishTimeNano, PoseStack poseStack, CallbackInfo ci) {
        // The probes tick in this fixed order on every renderLevel call, before the rest of that
        // method runs.
        StencilRuntimeProbe.tick();
        RasterStateRuntimeProbe.tick();
        GlProviderDataRuntimeProbe.tick();
        CreateFallbackSmokeProbe.tick();
        CreateSchematicRuntimeProbe.tick();
        ExternalVisualInvalidationRuntimeProbe.tick();
        CreateKineticPerformanceProbe.tick();
        // This beginFrame pairs with the endFrame call in the RETURN injection below, so each
        // frame's measurement spans the whole of renderLevel.
        CreateFallbackPerfProbe.beginFrame();
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void calnotix$finishCreateFallbackPerfProbe(float partialTick, long finishTimeNano, PoseStack poseStack, CallbackInfo ci) {
        CreateFallbackPerfProbe.endFrame();
    }

    /**
     * With no ordinal set, this block runs before every RenderSystem.clear(IZ)V call inside
     * renderLevel.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
                                           target = "Lcom/mojang/blaze3d/systems/RenderSystem;clear(IZ)V"))
    private void calnotix$finalizeWorldBeforeHandClear(float partialTick, long finishTimeNano, PoseStack poseStack, CallbackInfo ci) {
        Renderer.getInstance().getMainPass().prepareFirstPersonHand();
        // The order here is: ray tracing work, then compositing, then restoring the world render
        // pass, then firing the final composite with the current frame serial.
        RayTracingManager.executeWorldWork();
        WorldCompositorManager.INSTANCE.composeWorld();
        RayTracingManager.restoreWorldRenderPassIfNeeded();
        ExtensionBootstrap.fireFinalComposite(Renderer.getInstance().getFrameSerial(), partialTick);
    }

    @Inject(method = "reloadShaders",
            at = @At("RETURN"))
    private void calnotix$restoreGuiShaderAliases(ResourceProvider resourceProvider, CallbackInfo ci) {
        // Running at RETURN means the fields set by reloadShaders are already in place when the
        // aliases are checked.
        calnotix$bindGuiShaders();
    }

    @Inject(method = "preloadUiShader",
            at = @At("RETURN"))
    private void calnotix$restorePreloadedGuiShaderAliases(ResourceProvider resourceProvider, CallbackInfo ci) {
        calnotix$bindGuiShaders();
    }

    @Unique
    private static void calnotix$bindGuiShaders() {
        // An alias is written only when the target is null and the source is not, so existing
        // shaders are never replaced. For example, if f_285653_ is null after a reload and
        // f_172580_ is loaded, both then refer to the same instance.
        if (f_285653_ == null && f_172580_ != null) {
            f_285653_ = f_172580_;
        }
        if (f_285598_ == null && f_172580_ != null) {
            f_285598_ = f_172580_;
        }
        if (f_285623_ == null && f_172580_ != null) {
            f_285623_ = f_172580_;
        }
        if (f_285569_ == null && f_172580_ != null) {
            f_285569_ = f_172580_;
        }
        // Unlike the four aliases above, f_172625_ falls back to f_172581_ rather than f_172580_.
        if (f_172625_ == null && f_172581_ != null) {
            f_172625_ = f_172581_;
        }
    }

    @Inject(method = "renderItemInHand(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/Camera;F)V",
            at = @At("HEAD"))
    private void calnotix$clearDepthBeforeFirstPersonHand(PoseStack poseStack, Camera camera, float partialTick, CallbackInfo ci) {
        GuiFinalAudit.trace("hand_begin");
        Renderer.getInstance().getMainPass().prepareFirstPersonHand();
        // The depth is captured before it is cleared on the next line, so the world depth is still
        // available after the hand pass.
        Renderer.getInstance().getMainPass().captureDepthBeforeHand();
        VRenderSystem.clearDepth(1.0);
        Renderer.clearAttachments(256);
    }

    @Inject(method = "renderItemInHand(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/Camera;F)V",
            at = @At("RETURN"))
    private void calnotix$endFirstPersonHand(PoseStack poseStack, Camera camera, float partialTick, CallbackInfo ci) {
        GuiFinalAudit.trace("hand_end");
    }

    @Overwrite
    public float m_172790_() {
        // Always returns the same constant, whatever the renderer's state.
        return Float.POSITIVE_INFINITY;
    }
}
