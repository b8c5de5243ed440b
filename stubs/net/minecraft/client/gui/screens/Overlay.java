// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Overlay (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;

public abstract class Overlay {

    public abstract void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);
}
