// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractSliderButton (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** value runs from 0 to 1. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();
}
