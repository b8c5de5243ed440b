// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.CubeMap (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class CubeMap {
    private final ResourceLocation[] images = new ResourceLocation[6];

    public CubeMap(ResourceLocation base) {
        for (int i = 0; i < 6; ++i) {
            this.images[i] = new ResourceLocation(base.getNamespace(), base.getPath() + "_" + i + ".png");
        }
    }
}
