// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.font.FontSet (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphProvider;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureManager;

import net.minecraft.resources.ResourceLocation;

public class FontSet implements AutoCloseable {
    private final ResourceLocation name;

    public FontSet(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation name() {
        return this.name;
    }

    /**
     * Closes nothing here, while Minecraft closes its glyph providers and textures.
     */
    @Override
    public void close() {
    }

    private final List<GlyphProvider> providers = new ArrayList<>();

    public FontSet(TextureManager textureManager, ResourceLocation name) {
        this(name);
    }

    public void reload(List<GlyphProvider> providers) {
        this.providers.clear();
        this.providers.addAll(providers);
    }
}
