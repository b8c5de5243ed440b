// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.EditBox (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A one-line text field with a cursor and a selection between the cursor and the highlight position. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean focused;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorTo(value.length());
        setHighlightPos(cursorPos);
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            setValue(value);
        }
    }

    /** Replaces the selection with the text, as typing does. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        // Inserts the text unfiltered, while Minecraft first strips characters not allowed in chat
        // and checks the box's filter.
        String inserted = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        value = value.substring(0, start) + inserted + value.substring(end);
        moveCursorTo(start + inserted.length());
        setHighlightPos(cursorPos);
    }

    /**
     * Leaves the highlight where it was, while Minecraft's version also moves it to the cursor
     * unless Shift is held.
     */
    public void moveCursorTo(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void tick() {
    }
}
