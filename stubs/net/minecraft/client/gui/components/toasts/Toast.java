// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.toasts.Toast (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public interface Toast {
    ResourceLocation TEXTURE = new ResourceLocation("textures/gui/toasts.png");

    Toast.Visibility render(GuiGraphics guiGraphics, ToastComponent toastComponent, long timeSinceLastVisible);

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    enum Visibility {
        SHOW,
        HIDE
    }
}
