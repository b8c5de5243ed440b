/*
 * Brackets `ForgeGui.render` with GUI render state. At the head it pushes a snapshot, enables the
 * GUI render pass and clears attachments. At the return it flushes, fires the HUD overlay stage
 * and captures pending smoke-harness output, then restores the snapshot and checks state stacks
 * under `"HUD_ROOT"`.
 */
package net.calnotix.mixin.screen;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.calnotix.api.overlay.OverlayStage;
import net.calnotix.compat.render.RenderStateSnapshot;
import net.calnotix.dev.RenderStateValidation;
import net.calnotix.internal.extension.ExtensionBootstrap;
import net.calnotix.internal.overlay.OverlaySmokeHarness;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ForgeGui.class)
public abstract class ForgeGuiOverlayM {
    @Unique private final Deque<RenderStateSnapshot> calnotix$overlayHudStateStack = new ArrayDeque<>();

    @Inject(method = "render", at = @At("HEAD"))
    private void calnotix$beginOverlayHud(GuiGraphics graphics, float partialTick, CallbackInfo ci) {
        this.calnotix$overlayHudStateStack.push(RenderStateSnapshot.capture(RenderStateSnapshot.Profile.GUI_ROOT));
        VRenderSystem.setGuiRenderPass(true);
        // Runs after the snapshot is captured, so the clear happens under the GUI render pass and
        // is undone by nothing in `restore`.
        Renderer.clearAttachments(256);
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void calnotix$endOverlayHud(GuiGraphics graphics, float partialTick, CallbackInfo ci) {
        // Batched HUD draws are flushed first, so that extension overlays fired next are drawn
        // after the game HUD.
        graphics.flush();
        ExtensionBootstrap.fireOverlay(OverlayStage.HUD, partialTick, -1, -1);
        OverlaySmokeHarness.capturePending(Minecraft.getInstance());

        if (!this.calnotix$overlayHudStateStack.isEmpty()) {
            // The guard keeps an unmatched return, with no preceding head push, from throwing on
            // an empty deque.
            this.calnotix$overlayHudStateStack.pop().restore();
        }

        // Validation runs after `restore`, so it sees the stacks in the state handed back to the
        // caller.
        RenderStateValidation.checkStacks("HUD_ROOT");
    }
}
