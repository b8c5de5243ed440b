// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.DatapackLoadFailureScreen (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DatapackLoadFailureScreen extends Screen {

    public DatapackLoadFailureScreen(Runnable callback) {
        super(Component.translatable("datapackFailure.title"));
    }
}
