/*
 * Wraps ToastComponent.render in a GUI pass. The head saves a GUI_ROOT render-state snapshot,
 * turns on GUI pass mode and calls Renderer.clearAttachments(256). The return flushes the toasts'
 * batched draws and then restores that snapshot.
 */
package net.calnotix.mixin.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.calnotix.compat.render.RenderStateSnapshot;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ToastComponent.class)
public class ToastComponentM {

    /**
     * Holds a single snapshot between head and return. It is set back to null after restoring, so
     * a return without a matching head restores nothing.
     */
    @Unique
    private RenderStateSnapshot calnotix$previousGuiState;

    @Inject(method = "render", at = @At("HEAD"))
    private void calnotix$beginToastGuiPass(GuiGraphics guiGraphics, CallbackInfo ci) {
        this.calnotix$previousGuiState = RenderStateSnapshot.capture(RenderStateSnapshot.Profile.GUI_ROOT);
        VRenderSystem.setGuiRenderPass(true);
        Renderer.clearAttachments(256);
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void calnotix$endToastGuiPass(GuiGraphics guiGraphics, CallbackInfo ci) {
        guiGraphics.flush();
        if (this.calnotix$previousGuiState != null) {
            this.calnotix$previousGuiState.restore();
            this.calnotix$previousGuiState = null;
        }
    }
}
