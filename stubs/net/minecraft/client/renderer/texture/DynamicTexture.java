// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.DynamicTexture (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends AbstractTexture {
}
