/*
 * Every Forge loading overlay render is cancelled at its head and redrawn as a dark background, an
 * optional caption and a white progress bar. The drawing runs inside a captured GUI state that is
 * restored afterwards. The first frame hides Forge's early display window. Frames return early
 * until the reload is done. After that, completion is reported once through onFinish, the next
 * screen is chosen and the overlay removes itself.
 */
package net.calnotix.mixin.fix;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraftforge.client.loading.ForgeLoadingOverlay;
import net.minecraftforge.fml.earlydisplay.DisplayWindow;
import net.minecraftforge.fml.loading.progress.ProgressMeter;
import net.calnotix.Initializer;
import net.calnotix.compat.render.RenderStateSnapshot;
import net.calnotix.util.LoadingFontBootstrap;
import net.calnotix.vulkan.VRenderSystem;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ForgeLoadingOverlay.class, remap = false)
public abstract class ForgeLoadingOverlayM
{
    @Shadow(remap = false)
    @Final
    private Minecraft minecraft;

    @Shadow(remap = false)
    @Final
    private DisplayWindow displayWindow;

    @Shadow(remap = false)
    @Final
    private ReloadInstance reload;

    @Shadow(remap = false)
    @Final
    private Consumer<Optional<Throwable>> onFinish;

    @Shadow(remap = false)
    @Final
    private ProgressMeter progress;

    @Shadow(remap = false)
    private long fadeOutStart;

    /**
     * Set before the first hide attempt, whether or not it succeeds, so the reflective lookup runs
     * at most once per overlay.
     */
    private boolean calnotix$earlyDisplayHidden;

    @Inject(method = {"render", "m_88315_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void calnotix$renderWithoutEarlyDisplayGl(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci)
    {
        // Always cancelled: Forge's body never runs, and the overlay is drawn entirely by
        // calnotix$render.
        ci.cancel();
        // The state is captured before the GUI pass flag is set, so the finally block restores the
        // caller's state even if drawing throws.
        RenderStateSnapshot previousGuiState = RenderStateSnapshot.capture(RenderStateSnapshot.Profile.GUI_ROOT);
        VRenderSystem.setGuiRenderPass(true);
        try
        {
            this.calnotix$render(guiGraphics);
        }
        finally
        {
            // The flush submits the batched fills while the GUI pass state is still active, before
            // it is restored.
            guiGraphics.flush();
            previousGuiState.restore();
        }
    }

    private void calnotix$render(GuiGraphics guiGraphics)
    {
        this.calnotix$hideEarlyDisplayWindow();

        float actualProgress = this.reload.getActualProgress();
        // Forge's progress meter gets the reload fraction as a clamped percentage: 0.537 becomes
        // 53, and anything above 1.0 becomes 100.
        this.progress.setAbsolute(Math.max(0, Math.min(100, (int) (actualProgress * 100.0F))));

        int width = guiGraphics.guiWidth();
        int height = guiGraphics.guiHeight();
        // The bar is at most 240 wide and keeps 40 of margin on each side. A 427-wide GUI gives
        // 240 with left 93; a 200-wide GUI gives 120 with left 40. Half progress fills 120 of a
        // 240 bar.
        int barWidth = Math.min(240, width - 80);
        int barHeight = 8;
        int left = (width - barWidth) / 2;
        int top = height / 2 + 24;
        int progressWidth = Math.max(0, Math.min(barWidth, Math.round(actualProgress * barWidth)));

        guiGraphics.fill(0, 0, width, height, 0xFF101010);
        // The caption is drawn only when ensureDefaultFont reports a usable font; the bar is drawn
        // either way.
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

        // fadeOutStart stays -1 until the first finished frame, so completion and onFinish run
        // once. A reload exception is passed to onFinish instead of propagating.
        if (this.fadeOutStart == -1L)
        {
            this.progress.complete();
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
        // A loaded level, an integrated server or a connection counts as a world transition. In
        // that case a title screen is dropped; with no transition and no screen, a new TitleScreen
        // is set.
        boolean hasActiveWorldTransition = this.minecraft.level != null
            || this.minecraft.getSingleplayerServer() != null
            || this.minecraft.getConnection() != null;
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
        // The overlay is cleared before the chosen screen, if any, is initialised at the GUI size.
        this.minecraft.setOverlay(null);
        if (screen != null)
        {
            screen.init(this.minecraft, width, height);
        }
    }

    private void calnotix$hideEarlyDisplayWindow()
    {
        if (this.calnotix$earlyDisplayHidden)
        {
            return;
        }

        this.calnotix$earlyDisplayHidden = true;
        try
        {
            // DisplayWindow's private long window field holds the GLFW handle passed to
            // glfwHideWindow; 0 means there is nothing to hide.
            Field windowField = DisplayWindow.class.getDeclaredField("window");
            windowField.setAccessible(true);
            long window = windowField.getLong(this.displayWindow);
            if (window != 0L)
            {
                GLFW.glfwHideWindow(window);
            }
        }
        catch (ReflectiveOperationException | RuntimeException exception)
        {
            // Reflection or runtime failures are logged as a warning, and loading continues with
            // the window left visible.
            Initializer.LOGGER.warn("Unable to hide Forge early display window", exception);
        }
    }
}
