/*
 * Opens a pause screen that stacks a no-op button, a checked checkbox, a half-way slider, an
 * on/off cycle button and a Done button in one centred column. init and render work out the same
 * top offset, and a tick counter logs one line once ten game ticks have passed.
 */
package net.calnotix.config.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.calnotix.Initializer;

public class WidgetValidationScreen extends Screen
{
    private static final Component TITLE = Component.literal("CalnoTix Widget Validation");
    private static final Component HELP_TEXT = Component.literal("Validates buttons, checkboxes, sliders, and cycle buttons.");
    private static final Component DONE_TEXT = Component.literal("Done");

    /**
     * 20-pixel widgets on a 24-pixel pitch.
     */
    private static final int ROW_PITCH = 24;
    private static final int WIDGET_WIDTH = 150;

    private final Screen parent;

    private int validationTicks;
    private boolean validationLogged;

    public WidgetValidationScreen(Screen parent)
    {
        super(TITLE);
        this.parent = parent;
    }

    @Override
    protected void init()
    {
        // With width 320, left is 85, which centres the 150-wide column. With height 240, top is
        // 62, the rows start at 62, 86, 110, 134 and 158, and the last ends at 178, so the column
        // sits 58 pixels on each side of the centre line at 120.
        int left = (this.width - WIDGET_WIDTH) / 2;
        // Must match the value in render. Five rows of widgets end at top + 116.
        int top = this.height / 2 - 58;

        this.addRenderableWidget(Button.builder(Component.literal("Button"), button -> { })
                .bounds(left, top, WIDGET_WIDTH, 20)
                .build());
        this.addRenderableWidget(new Checkbox(left, top + ROW_PITCH, WIDGET_WIDTH, 20, Component.literal("Checkbox"), true));
        // Starts at 0.5, so the label reads "Slider: 50%".
        this.addRenderableWidget(new ValidationSlider(left, top + ROW_PITCH * 2, WIDGET_WIDTH, 20, 0.5D));
        // The cycle button starts on and, like the first button, ignores changes.
        this.addRenderableWidget(CycleButton.onOffBuilder(true)
                .create(left, top + ROW_PITCH * 3, WIDGET_WIDTH, 20, Component.literal("Cycle Button"), (button, value) -> { }));
        this.addRenderableWidget(Button.builder(DONE_TEXT, button -> this.minecraft.setScreen(this.parent))
                .bounds(left, top + ROW_PITCH * 4, WIDGET_WIDTH, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        this.renderBackground(guiGraphics);
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // Same top as in init, so the title and help text stay 30 and 18 pixels above the first
        // row.
        int top = this.height / 2 - 58;
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, top - 30, 0xFFFFFF);
        guiGraphics.drawCenteredString(this.font, HELP_TEXT, this.width / 2, top - 18, 0xA0A0A0);
    }

    @Override
    public void tick()
    {
        super.tick();
        this.validationTicks++;

        // tick runs on game ticks, so this logs once after 10 ticks.
        if (!this.validationLogged && this.validationTicks >= 10)
        {
            this.validationLogged = true;
            Initializer.LOGGER.info("Widget validation rendered button, checkbox, slider and cycle button");
        }
    }

    @Override
    public boolean isPauseScreen()
    {
        return true;
    }

    /**
     * A slider whose 0-to-1 value is shown only in its label; applyValue does nothing, so dragging
     * changes the text and nothing else.
     */
    private static class ValidationSlider extends AbstractSliderButton
    {
        ValidationSlider(int x, int y, int width, int height, double value)
        {
            super(x, y, width, height, Component.empty(), value);
            // The super constructor was given an empty message, so the label is built here for the
            // starting value.
            this.updateMessage();
        }

        @Override
        protected void updateMessage()
        {
            // Rounded percentage: a value of 0.505 gives 50.5, which rounds to 51%.
            this.setMessage(Component.literal("Slider: " + (int) Math.round(this.value * 100.0D) + "%"));
        }

        @Override
        protected void applyValue()
        {
        }
    }
}
