// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.DeathScreen (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.translatable("deathScreen.title"));
    }
}
