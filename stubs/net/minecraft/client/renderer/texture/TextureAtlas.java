// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureAtlas (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;
public class TextureAtlas extends AbstractTexture {

    public static final ResourceLocation LOCATION_BLOCKS = new ResourceLocation("textures/atlas/blocks.png");
}
