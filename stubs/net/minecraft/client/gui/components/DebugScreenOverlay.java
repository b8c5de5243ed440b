// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.DebugScreenOverlay (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

public class DebugScreenOverlay {

    protected List<String> getSystemInformation() {
        return new ArrayList<>();
    }
}
