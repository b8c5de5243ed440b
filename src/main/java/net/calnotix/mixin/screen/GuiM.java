/*
 * Wraps vanilla `Gui.render` the same way as the Forge HUD root. At the head it records an audit
 * trace, pushes a GUI render-state snapshot, enables the GUI render pass and clears attachments.
 * At the return it flushes, fires the HUD overlay stage, pops and restores the snapshot, and
 * validates the stacks. When the `calnotix.devOverlaySmoke` system property is true, it also logs
 * the first few enter and fire events.
 */
package net.calnotix.mixin.screen;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.calnotix.Initializer;
import net.calnotix.api.overlay.OverlayStage;
import net.calnotix.compat.render.RenderStateSnapshot;
import net.calnotix.dev.GuiFinalAudit;
import net.calnotix.dev.RenderStateValidation;
import net.calnotix.internal.extension.ExtensionBootstrap;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public class GuiM {
    @Unique private final Deque<RenderStateSnapshot> calnotix$hudStateStack = new ArrayDeque<>();
    /**
     * Counts head entries only while the smoke property is true, because the `&&` short-circuits
     * and the increment never runs otherwise.
     */
    @Unique private int calnotix$hudTraceCount;

    @Inject(method = "render", at = @At("HEAD"))
    private void calnotix$clearDepthBeforeHud(GuiGraphics guiGraphics, float partialTick, CallbackInfo ci) {
        // The post-increment logs when the counter is 0, 1 or 2, which covers the first three
        // frames.
        if (Boolean.getBoolean("calnotix.devOverlaySmoke") && this.calnotix$hudTraceCount++ < 3) {
            Initializer.LOGGER.info("OVERLAY_SMOKE_HUD_ROOT_ENTER partialTick={}", partialTick);
        }
        GuiFinalAudit.trace("hud_begin");
        RenderStateSnapshot snapshot = RenderStateSnapshot.capture(RenderStateSnapshot.Profile.GUI_ROOT);
        this.calnotix$hudStateStack.push(snapshot);
        VRenderSystem.setGuiRenderPass(true);
        Renderer.clearAttachments(256);
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void calnotix$restoreHudRenderState(GuiGraphics guiGraphics, float partialTick, CallbackInfo ci) {
        GuiFinalAudit.trace("hud_end");
        guiGraphics.flush();
        // After those three entries the counter reads 1 to 3, so `<= 3` logs the matching fire
        // events. From the fourth frame the counter exceeds 3 and both logs stop.
        if (Boolean.getBoolean("calnotix.devOverlaySmoke") && this.calnotix$hudTraceCount <= 3) {
            Initializer.LOGGER.info("OVERLAY_SMOKE_HUD_ROOT_FIRE partialTick={}", partialTick);
        }
        ExtensionBootstrap.fireOverlay(OverlayStage.HUD, partialTick, -1, -1);

        // Pops only when a head injection pushed, so a return with no matching head does not
        // throw.
        if (!this.calnotix$hudStateStack.isEmpty()) {
            this.calnotix$hudStateStack.pop().restore();
        }

        RenderStateValidation.checkStacks("HUD_ROOT");
    }
}
