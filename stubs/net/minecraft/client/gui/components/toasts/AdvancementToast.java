// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.toasts.AdvancementToast (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.gui.GuiGraphics;

public class AdvancementToast implements Toast {
    private final Advancement advancement;
    private boolean playedSound;

    public AdvancementToast(Advancement advancement) {
        this.advancement = advancement;
    }

    @Override
    public Toast.Visibility render(GuiGraphics guiGraphics, ToastComponent toastComponent, long timeSinceLastVisible) {
        return Toast.Visibility.HIDE;
    }
}
