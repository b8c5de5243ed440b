// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.worldselection.CreateWorldScreen (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {

    private CreateWorldScreen() {
        super(Component.translatable("selectWorld.create"));
    }

    public static void openFresh(Minecraft minecraft, Screen lastScreen) {
        minecraft.setScreen(new CreateWorldScreen());
    }
}
