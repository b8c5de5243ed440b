// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.FogShape (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer;

public enum FogShape {
    SPHERE(0),
    CYLINDER(1);

    private final int index;

    FogShape(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }
}
