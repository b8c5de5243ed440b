// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.OverlayTexture (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = OverlayTexture.pack(0, 10);

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
