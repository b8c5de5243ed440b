/*
 * Hooks Screen.renderWithTooltip and renderBackground to wrap each screen draw in GUI render state
 * and debug traces. At the head of renderWithTooltip, a GUI_ROOT render-state snapshot is pushed
 * onto a per-screen stack, GUI pass mode is turned on and culling is turned off. At its return,
 * the batched GUI is flushed, SCREEN overlays and the smoke harness run, the snapshot is popped
 * and restored, and the stacks are validated. A dev system property can also move the mouse
 * coordinates. Renderer.clearAttachments(256) runs on both sides of the background, but only while
 * a level is loaded.
 */
package net.calnotix.mixin.screen;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.calnotix.api.overlay.OverlayStage;
import net.calnotix.compat.render.RenderStateSnapshot;
import net.calnotix.dev.GuiFinalAudit;
import net.calnotix.dev.RenderStateValidation;
import net.calnotix.internal.extension.ExtensionBootstrap;
import net.calnotix.internal.overlay.OverlaySmokeHarness;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public class ScreenM {

    @Shadow protected Minecraft minecraft;

    /**
     * Each renderWithTooltip call pushes one snapshot here and pops it at its return, so nested
     * screen draws restore in reverse order.
     */
    @Unique
    private final Deque<RenderStateSnapshot> calnotix$screenStateStack = new ArrayDeque<>();

    @Inject(method = "renderWithTooltip", at = @At("HEAD"))
    private void calnotix$auditScreenBegin(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
                                            CallbackInfo ci) {
        GuiFinalAudit.trace("screen_begin");
    }

    @Inject(method = "renderWithTooltip", at = @At("RETURN"))
    private void calnotix$auditScreenEnd(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
                                          CallbackInfo ci) {
        GuiFinalAudit.trace("screen_text_tooltips_end");
    }

    /*
     * Dev tooltip fixture: only when -Dcalnotix.devScreenCaptureTooltip=true AND the
     * current screen is an InventoryScreen, the mouse position is moved onto a slot in
     * the first main-inventory row so a vanilla tooltip gets rendered. In all other
     * cases the args pass through untouched.
     */
    @ModifyVariable(method = "renderWithTooltip", at = @At(value = "HEAD"), argsOnly = true, ordinal = 0)
    private int calnotix$devTooltipX(int mouseX) {
        if (!calnotix$devTooltipCaptureEnabled()) {
            return mouseX;
        }
        // The screen is non-null here because the enabled check already required an
        // InventoryScreen. For example, width 480 gives (480 - 176) / 2 = 152, then 152 + 8 + 72 +
        // 8 = 240.
        var screen = this.minecraft.screen;
        return (screen.width - 176) / 2 + 8 + 72 + 8;
    }

    @ModifyVariable(method = "renderWithTooltip", at = @At(value = "HEAD"), argsOnly = true, ordinal = 1)
    private int calnotix$devTooltipY(int mouseY) {
        if (!calnotix$devTooltipCaptureEnabled()) {
            return mouseY;
        }
        var screen = this.minecraft.screen;
        // For example, height 270 gives (270 - 166) / 2 = 52, then 52 + 84 + 8 = 144; integer
        // division drops the half pixel when the difference is odd.
        return (screen.height - 166) / 2 + 84 + 8;
    }

    @Unique
    private boolean calnotix$devTooltipCaptureEnabled() {
        // Boolean.getBoolean reads a JVM system property, so this stays off unless the property is
        // exactly true; the property is read again on each frame.
        return Boolean.getBoolean("calnotix.devScreenCaptureTooltip")
                && this.minecraft.screen instanceof InventoryScreen;
    }

    @Inject(method = "renderWithTooltip(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            at = @At("HEAD"))
    private void calnotix$markGuiRenderPass(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        this.calnotix$screenStateStack.push(RenderStateSnapshot.capture(RenderStateSnapshot.Profile.GUI_ROOT));
        VRenderSystem.setGuiRenderPass(true);
        VRenderSystem.disableCull();
    }

    @Inject(method = "renderWithTooltip(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            at = @At("RETURN"))
    private void calnotix$clearGuiRenderPass(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Flushing first submits the screen's batched GUI draws before the overlays draw and
        // before the saved state is restored.
        guiGraphics.flush();
        ExtensionBootstrap.fireOverlay(OverlayStage.SCREEN, partialTick, mouseX, mouseY);
        OverlaySmokeHarness.captureAfterScreen(Minecraft.getInstance());
        // The guard is needed because ArrayDeque.pop throws on an empty deque. A RETURN inject
        // does not run when the method throws, so a snapshot pushed in that frame stays on the
        // stack.
        if (!this.calnotix$screenStateStack.isEmpty()) {
            this.calnotix$screenStateStack.pop().restore();
        }
        RenderStateValidation.checkStacks("SCREEN_ROOT");
    }

    /*
     * While a world is loaded, clear depth immediately before/after the screen
     * background so stale world depth cannot occlude the background or what follows.
     */
    @Inject(method = "renderBackground(Lnet/minecraft/client/gui/GuiGraphics;)V",
            at = @At("HEAD"))
    private void calnotix$clearDepthBeforeBackground(GuiGraphics guiGraphics, CallbackInfo ci) {
        GuiFinalAudit.trace("screen_background_begin");
        // Both the minecraft field and the level are null-checked; with no level loaded, no clear
        // is issued.
        if (this.minecraft != null && this.minecraft.level != null) {
            Renderer.clearAttachments(256);
        }
    }

    @Inject(method = "renderBackground(Lnet/minecraft/client/gui/GuiGraphics;)V",
            at = @At("RETURN"))
    private void calnotix$clearDepthAfterBackground(GuiGraphics guiGraphics, CallbackInfo ci) {
        GuiFinalAudit.trace("screen_background_end");
        if (this.minecraft != null && this.minecraft.level != null) {
            Renderer.clearAttachments(256);
        }
    }
}
