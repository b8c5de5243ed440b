// Stand-in for Forge 47's net.minecraftforge.client.gui.overlay.ForgeGui (the host, not rebuilt): only what CalnoTix calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

public class ForgeGui extends Gui {

    public ForgeGui(Minecraft minecraft) {
        super(minecraft);
    }

    @Override
    public void render(GuiGraphics guiGraphics, float partialTick) {
    }
}
