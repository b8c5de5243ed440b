// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.model.BakedQuad (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public class BakedQuad {
    protected final int[] vertices;
    protected final int tintIndex;
    protected final Direction direction;
    private final boolean shade;

    /**
     * Unlike Minecraft's, this constructor takes no TextureAtlasSprite; quads here carry none.
     */
    public BakedQuad(int[] vertices, int tintIndex, Direction direction, boolean shade) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.shade = shade;
    }

    public int[] getVertices() {
        return this.vertices;
    }

    public boolean isTinted() {
        return this.tintIndex != -1;
    }

    public Direction getDirection() {
        return this.direction;
    }
}
