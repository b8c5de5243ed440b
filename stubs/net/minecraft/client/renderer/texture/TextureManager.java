// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureManager (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;
import java.util.Map;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class TextureManager {
    private final Set<Tickable> tickableTextures = new HashSet<>();

    public void tick() {
        for (Tickable tickable : this.tickableTextures) {
            tickable.tick();
        }
    }

    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        byPath.put(location, texture);
    }

    /**
     * Unknown locations give null here; Minecraft loads and registers a SimpleTexture instead.
     */
    public AbstractTexture getTexture(ResourceLocation location) {
        return byPath.get(location);
    }
}
