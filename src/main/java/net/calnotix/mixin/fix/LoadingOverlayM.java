/*
 * Overwrites vanilla LoadingOverlay.render with a flat layout: a dark background, an optional
 * caption and a white progress bar. It is drawn inside a captured GUI state that is restored
 * afterwards. Progress is eased across frames rather than read directly. Once the reload is done,
 * onFinish runs once and the overlay hands off to the next screen.
 */
package net.calnotix.mixin.fix;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.calnotix.compat.render.RenderStateSnapshot;
import net.calnotix.util.LoadingFontBootstrap;
import net.calnotix.vulkan.VRenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(LoadingOverlay.class)
public abstract class LoadingOverlayM
{
    @Shadow private Minecraft minecraft;
    @Shadow private ReloadInstance reload;
    @Shadow private Consumer<Optional<Throwable>> onFinish;
    @Shadow private boolean fadeIn;
    @Shadow private float currentProgress;
    @Shadow private long fadeOutStart;
    @Shadow private long fadeInStart;

    @Overwrite
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        // The state is captured before the GUI pass flag is set and restored after the flush, so
        // an exception while drawing still returns the caller's state.
        RenderStateSnapshot previousGuiState = RenderStateSnapshot.capture(RenderStateSnapshot.Profile.GUI_ROOT);
        VRenderSystem.setGuiRenderPass(true);
        try
        {
            this.calnotix$render(guiGraphics);
        }
        finally
        {
            guiGraphics.flush();
            previousGuiState.restore();
        }
    }

    private void calnotix$render(GuiGraphics guiGraphics)
    {
        // Exponential smoothing toward the actual reload progress, with weights summing to about
        // 1. From 0.20 with actual 1.0, the next frame gives 0.19 + 0.05 = 0.24, so the bar eases
        // forward instead of jumping.
        this.currentProgress = this.currentProgress * 0.95F + this.reload.getActualProgress() * 0.050000012F;

        int width = guiGraphics.guiWidth();
        int height = guiGraphics.guiHeight();
        int barWidth = Math.min(240, width - 80);
        int barHeight = 8;
        int left = (width - barWidth) / 2;
        int top = height / 2 + 24;
        // The width uses the smoothed value clamped to the bar: 0.24 of a 240-wide bar rounds to
        // 58.
        int progressWidth = Math.max(0, Math.min(barWidth, Math.round(this.currentProgress * barWidth)));

        guiGraphics.fill(0, 0, width, height, 0xFF101010);
        if (LoadingFontBootstrap.ensureDefaultFont(this.minecraft))
        {
            guiGraphics.drawCenteredString(this.minecraft.font, Component.literal("Loading resources..."), width / 2, height / 2 - 18, 0xFFFFFFFF);
        }
        guiGraphics.fill(left, top, left + barWidth, top + barHeight, 0xFF303030);
        guiGraphics.fill(left, top, left + progressWidth, top + barHeight, 0xFFFFFFFF);

        if (!this.reload.isDone())
        {
            return;
        }

        // -1 means completion has not been reported yet. Setting it first makes onFinish fire
        // once, and any reload exception is passed along instead of thrown.
        if (this.fadeOutStart == -1L)
        {
            this.fadeOutStart = Util.getMillis();
            try
            {
                this.reload.checkExceptions();
                this.onFinish.accept(Optional.empty());
            }
            catch (Throwable throwable)
            {
                this.onFinish.accept(Optional.of(throwable));
            }
        }

        Screen screen = this.minecraft.screen;
        boolean hasActiveWorldTransition = this.minecraft.level != null
            || this.minecraft.getSingleplayerServer() != null
            || this.minecraft.getConnection() != null;
        // With a level, integrated server or connection present, a title screen is dropped. With
        // none of these and no screen, a TitleScreen is created. The overlay is then removed and
        // the screen initialised at the GUI size.
        if (screen instanceof TitleScreen && hasActiveWorldTransition)
        {
            this.minecraft.setScreen(null);
            screen = null;
        }
        if (screen == null && !hasActiveWorldTransition)
        {
            screen = new TitleScreen();
            this.minecraft.setScreen(screen);
        }
        this.minecraft.setOverlay(null);
        if (screen != null)
        {
            screen.init(this.minecraft, width, height);
        }
    }
}
