/*
 * Overwrites the advancement toast's rendering. The drawing runs inside a captured GUI
 * render-state snapshot with the GUI render pass enabled, and the snapshot is flushed and restored
 * afterwards. The body draws the background and item icon, then flushes and clears attachments. It
 * then draws either the frame name and a one-line title, or a timed fade between the frame name
 * and a multi-line title. A challenge sound plays once, and the toast hides after five seconds
 * scaled by the display-time multiplier.
 */
package net.calnotix.mixin.screen;

import java.util.List;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.advancements.FrameType;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.AdvancementToast;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.calnotix.compat.render.RenderStateSnapshot;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(AdvancementToast.class)
public abstract class AdvancementToastM {
    @Shadow private Advancement advancement;
    @Shadow private boolean playedSound;

    @Overwrite
    public Toast.Visibility render(GuiGraphics guiGraphics, ToastComponent toastComponent, long time) {
        // The snapshot is taken before the render pass flag changes so that `restore` returns to
        // the caller's state.
        RenderStateSnapshot previousGuiState = RenderStateSnapshot.capture(RenderStateSnapshot.Profile.GUI_ROOT);
        VRenderSystem.setGuiRenderPass(true);
        try {
            return calnotix$render(guiGraphics, toastComponent, time);
        } finally {
            // The finally block flushes pending batched draws and restores state on every exit:
            // normal return, the early HIDE and exceptions.
            guiGraphics.flush();
            previousGuiState.restore();
        }
    }

    private Toast.Visibility calnotix$render(GuiGraphics guiGraphics, ToastComponent toastComponent, long time) {
        DisplayInfo displayInfo = this.advancement.getDisplay();
        // The background is drawn before the null check, so even a toast without display info
        // blits it once before hiding.
        guiGraphics.blit(Toast.TEXTURE, 0, 0, 0, 0, ((Toast)(Object) this).width(), ((Toast)(Object) this).height());
        if (displayInfo == null) {
            return Toast.Visibility.HIDE;
        } else {
            guiGraphics.renderFakeItem(displayInfo.getIcon(), 8, 8);
            // The icon's batched draws are flushed before `Renderer.clearAttachments(256)` runs,
            // so that they are issued ahead of the clear and ahead of the text drawn afterwards.
            guiGraphics.flush();
            Renderer.clearAttachments(256);
            Font font = toastComponent.getMinecraft().font;
            // Titles wider than 125 pixels wrap onto several lines, and that line count picks the
            // branch below.
            List<FormattedCharSequence> titleLines = font.split(displayInfo.getTitle(), 125);
            int frameColor = displayInfo.getFrame() == FrameType.CHALLENGE ? 16733695 : 16776960;
            guiGraphics.pose().pushPose();
            try {
                if (titleLines.size() == 1) {
                    // `<<` binds tighter than `|`, so this sets the top byte of the colour to 255
                    // while keeping the frame colour in the low bytes.
                    calnotix$drawToastText(guiGraphics, font, displayInfo.getFrame().getDisplayName().getVisualOrderText(), 30, 7, frameColor | 255 << 24);
                    calnotix$drawToastText(guiGraphics, font, titleLines.get(0), 30, 18, -1);
                } else {
                    int alpha;
                    int y;
                    if (time < 1500L) {
                        // The frame name fades out over the 300 ms before 1500 ms. At time 1200
                        // the factor clamps to 1.0, giving 255. At time 1350 it is 0.5, giving
                        // floor(127.5) = 127, which is shifted into the top byte.
                        alpha = Mth.floor(Mth.clamp((1500.0F - time) / 300.0F, 0.0F, 1.0F) * 255.0F) << 24 | 67108864;
                        calnotix$drawToastText(guiGraphics, font, displayInfo.getFrame().getDisplayName().getVisualOrderText(), 30, 11, frameColor | alpha);
                    } else {
                        // From 1500 ms the title fades in over 300 ms and is capped at 252. For
                        // example, time 1650 gives 0.5 × 252 = 126.
                        alpha = Mth.floor(Mth.clamp((time - 1500.0F) / 300.0F, 0.0F, 1.0F) * 252.0F) << 24 | 67108864;
                        // Centres the title block at 9 pixels per line. With a height of 32 and
                        // two lines, y starts at 16 − 9 = 7, and the lines sit at 7 and 16.
                        y = ((Toast)(Object) this).height() / 2 - titleLines.size() * 9 / 2;

                        for (FormattedCharSequence titleLine : titleLines) {
                            calnotix$drawToastText(guiGraphics, font, titleLine, 30, y, 0xFFFFFF | alpha);
                            y += 9;
                        }
                    }
                }
            } finally {
                guiGraphics.pose().popPose();
            }

            guiGraphics.flush();
            // `playedSound` makes the check run only once per toast. Requiring time > 0 skips the
            // very first frame, and only challenge frames play a sound here.
            if (!this.playedSound && time > 0L) {
                this.playedSound = true;
                if (displayInfo.getFrame() == FrameType.CHALLENGE) {
                    toastComponent.getMinecraft()
                            .getSoundManager()
                            .play(SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.0F));
                }
            }

            // The display limit scales with the multiplier. For example, 1.5 hides the toast at
            // 7500 ms.
            return (double) time >= 5000.0 * toastComponent.getNotificationDisplayTimeMultiplier()
                    ? Toast.Visibility.HIDE
                    : Toast.Visibility.SHOW;
        }
    }

    /**
     * Queues text into the shared buffer source without a shadow, using the current top pose
     * matrix. It is not drawn immediately, but at the following `flush`.
     */
    private void calnotix$drawToastText(GuiGraphics guiGraphics, Font font, FormattedCharSequence text, int x, int y, int color) {
        Matrix4f matrix4f = guiGraphics.pose().last().pose();
        font.drawInBatch(
                text,
                (float)x,
                (float)y,
                color,
                false,
                matrix4f,
                guiGraphics.bufferSource(),
                Font.DisplayMode.SEE_THROUGH,
                0,
                15728880
        );
    }
}
