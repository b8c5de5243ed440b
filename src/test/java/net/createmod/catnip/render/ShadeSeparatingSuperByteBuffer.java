package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;

/** Test fixture in place of Catnip's buffer: the fields and methods the Create draw path reads by reflection. */
public class ShadeSeparatingSuperByteBuffer implements SuperByteBuffer {
    private final TemplateMesh template;
    private final int[] shadeSwapVertices = new int[0];
    private final PoseStack transforms = new PoseStack();
    private float r = 1, g = 1, b = 1, a = 1;
    private boolean disableDiffuse, hasCustomLight = true, useLevelLight;
    private int packedLight = 0xF000F0;
    private Object spriteShiftFunc;

    public ShadeSeparatingSuperByteBuffer(TemplateMesh template) {
        this.template = template;
    }

    public PoseStack getTransforms() {
        return this.transforms;
    }

    public void reset() {
    }
}
