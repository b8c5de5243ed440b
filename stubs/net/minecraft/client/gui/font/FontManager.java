// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.font.FontManager (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.font;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class FontManager implements AutoCloseable {
    private final Map<ResourceLocation, FontSet> fontSets = new HashMap<>();

    @Override
    public void close() {
        this.fontSets.values().forEach(FontSet::close);
    }
}
