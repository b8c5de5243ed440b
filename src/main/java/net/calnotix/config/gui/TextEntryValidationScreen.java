/*
 * Opens a pause screen with one focused 200-wide edit box and a Done button that goes back to the
 * parent screen. init sets up the box's text, cursor and selection. Each game tick advances the
 * box and a counter, and after ten ticks the box's value, cursor position and highlighted text are
 * logged once. render draws the title and help lines above the box.
 */
package net.calnotix.config.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.calnotix.Initializer;

public class TextEntryValidationScreen extends Screen
{
    private static final Component TITLE = Component.literal("CalnoTix Text Entry Validation");
    private static final Component HELP_TEXT = Component.literal("Validates text input, cursor placement, and selection.");
    private static final Component FIELD_TEXT = Component.literal("Validation text");
    private static final Component DONE_TEXT = Component.literal("Done");
    private static final String SELECTED_WORD = "entry";

    private final Screen parent;
    private EditBox textBox;

    private int validationTicks;
    private boolean validationLogged;

    public TextEntryValidationScreen(Screen parent)
    {
        super(TITLE);
        this.parent = parent;
    }

    @Override
    protected void init()
    {
        // Centres the 200-pixel box horizontally; render works out the same top to place its text
        // lines.
        int left = this.width / 2 - 100;
        int top = this.height / 2 - 20;

        this.textBox = new EditBox(this.font, left, top, 200, 20, FIELD_TEXT);
        this.textBox.setMaxLength(64);
        // Typed text goes in at the cursor, then the last word is selected, so the field shows
        // text, a cursor and a selection highlight at once.
        this.textBox.setValue("CalnoTix text");
        this.textBox.insertText(" " + SELECTED_WORD);
        // For "CalnoTix text entry" the length is 19 and the word is 5 long, so the highlight
        // starts at 14 and, with the cursor left at 19 by insertText, covers "entry".
        this.textBox.setHighlightPos(this.textBox.getValue().length() - SELECTED_WORD.length());
        this.textBox.setFocused(true);
        this.addRenderableWidget(this.textBox);

        // Done only switches back to the parent; the box's text is not kept anywhere.
        this.addRenderableWidget(Button.builder(DONE_TEXT, button -> this.minecraft.setScreen(this.parent))
                .bounds(left, top + 30, 200, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        this.renderBackground(guiGraphics);
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int top = this.height / 2 - 20;
        // The title sits 30 pixels and the help text 18 pixels above the box, drawn after the
        // widgets.
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, top - 30, 0xFFFFFF);
        guiGraphics.drawCenteredString(this.font, HELP_TEXT, this.width / 2, top - 18, 0xA0A0A0);
    }

    @Override
    public void tick()
    {
        super.tick();
        // Ticks the box itself, which its cursor blink relies on.
        this.textBox.tick();
        this.validationTicks++;

        // tick runs on game ticks, so this logs once after 10 ticks.
        if (!this.validationLogged && this.validationTicks >= 10)
        {
            this.validationLogged = true;
            Initializer.LOGGER.info("Text entry validation rendered edit box, value={}, cursor={}, selection={}",
                    this.textBox.getValue(), this.textBox.getCursorPosition(), this.textBox.getHighlighted());
        }
    }

    @Override
    public boolean isPauseScreen()
    {
        return true;
    }
}
