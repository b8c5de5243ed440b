// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractButton (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** What a click runs. */
    public abstract void onPress();
}
