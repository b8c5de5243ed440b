package net.createmod.catnip.render;

/** Test fixture in place of Catnip's template mesh: nine ints per vertex. */
public class TemplateMesh {
    private final int[] data;

    public TemplateMesh(int vertexCount) {
        this.data = new int[vertexCount * 9];
    }

    public int vertexCount() {
        return this.data.length / 9;
    }
}
