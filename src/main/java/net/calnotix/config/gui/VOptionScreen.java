package net.calnotix.config.gui;

import java.io.IOException;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.calnotix.Initializer;

/**
 * The video settings screen. It edits Initializer.CONFIG; Done or Escape saves the config file and
 * returns to the parent.
 */
public class VOptionScreen extends Screen
{
    private static final Component AMBIENT_OCCLUSION_TEXT = Component.translatable("options.ao");
    private static final Component TEXTURE_ANIMATIONS_TEXT = Component.literal("Texture Animations");
    private static final Component DONE_TEXT = Component.translatable("gui.done");

    private final Screen parent;

    public VOptionScreen(Component title, Screen parent)
    {
        super(title);
        this.parent = parent;
    }

    @Override
    protected void init()
    {
        // Two 150-wide columns with a 10-pixel gap, as in the vanilla options screens.
        int left = this.width / 2 - 155;
        int top = this.height / 6;

        // The config keeps an ambient occlusion level; 0 is off and any level above 0 is on.
        this.addRenderableWidget(CycleButton.onOffBuilder(Initializer.CONFIG.ambientOcclusion > 0)
                .create(left, top, 150, 20, AMBIENT_OCCLUSION_TEXT,
                        (button, value) -> Initializer.CONFIG.ambientOcclusion = value ? 1 : 0));
        this.addRenderableWidget(CycleButton.onOffBuilder(Initializer.CONFIG.textureAnimations)
                .create(left + 160, top, 150, 20, TEXTURE_ANIMATIONS_TEXT,
                        (button, value) -> Initializer.CONFIG.textureAnimations = value));

        this.addRenderableWidget(Button.builder(DONE_TEXT, button -> this.onClose())
                .bounds(this.width / 2 - 100, this.height - 27, 200, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        this.renderBackground(guiGraphics);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 15, 0xFFFFFF);
    }

    /**
     * Runs for Done and for Escape.
     */
    @Override
    public void onClose()
    {
        // Ambient occlusion reaches the game options only at start otherwise.
        this.minecraft.options.ambientOcclusion().set(Initializer.CONFIG.ambientOcclusion > 0);
        try
        {
            Initializer.CONFIG.save();
        }
        catch (IOException exception)
        {
            Initializer.LOGGER.error("Could not save the CalnoTix config", exception);
        }
        this.minecraft.setScreen(this.parent);
    }
}
