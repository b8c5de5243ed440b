// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;

public class WorldOpenFlows {

    public void loadLevel(Screen lastScreen, String levelId) {
    }
}
