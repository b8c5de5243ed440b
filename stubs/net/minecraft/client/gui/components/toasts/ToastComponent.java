// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.toasts.ToastComponent (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    final Minecraft minecraft;

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(GuiGraphics guiGraphics) {
    }

    public Minecraft getMinecraft() {
        return this.minecraft;
    }

    public double getNotificationDisplayTimeMultiplier() {
        return 1.0;
    }
}
