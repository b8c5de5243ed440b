// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.Renderable (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);
}
