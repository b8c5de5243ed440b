// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.OptionsScreen (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;

import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }
}
