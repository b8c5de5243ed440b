// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LightTexture (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.DynamicTexture;

public class LightTexture {
    private final DynamicTexture lightTexture = new DynamicTexture();

    /** The block light level packed into the low half of a light value. */
    public static int block(int packedLight) {
        return packedLight >> 4 & 0xFFFF;
    }

    public static int sky(int packedLight) {
        return packedLight >> 20 & 0xFFFF;
    }

    public void turnOnLightLayer() {
    }

    public static final int FULL_BRIGHT = 15728880;
}
