// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexConsumer (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

public interface VertexConsumer {

    VertexConsumer vertex(double x, double y, double z);

    VertexConsumer color(int red, int green, int blue, int alpha);

    VertexConsumer uv(float u, float v);

    VertexConsumer overlayCoords(int u, int v);

    VertexConsumer uv2(int u, int v);

    VertexConsumer normal(float x, float y, float z);

    void endVertex();

    default void vertex(float x, float y, float z, float red, float green, float blue, float alpha, float texU, float texV, int overlayUV, int lightmapUV, float normalX, float normalY, float normalZ) {
        this.vertex(x, y, z);
        this.color(red, green, blue, alpha);
        this.uv(texU, texV);
        this.overlayCoords(overlayUV);
        this.uv2(lightmapUV);
        this.normal(normalX, normalY, normalZ);
        this.endVertex();
    }

    default VertexConsumer color(float red, float green, float blue, float alpha) {
        return this.color((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer overlayCoords(int overlayUV) {
        return this.overlayCoords(overlayUV & 65535, overlayUV >> 16 & 65535);
    }

    default VertexConsumer uv2(int lightmapUV) {
        return this.uv2(lightmapUV & 65535, lightmapUV >> 16 & 65535);
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, int packedLight, int packedOverlay) {
        this.putBulkData(pose, quad, new float[]{1.0F, 1.0F, 1.0F, 1.0F}, red, green, blue, new int[]{packedLight, packedLight, packedLight, packedLight}, packedOverlay, false);
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green, float blue, int[] lights, int packedOverlay, boolean useQuadColorData) {
        // Hands off to the alpha overload, whose body is empty in this stub, so no vertices are
        // written; Forge's version transforms and writes each of the quad's four vertices.
        this.putBulkData(pose, quad, brightness, red, green, blue, 1.0F, lights, packedOverlay, useQuadColorData);
    }

    /**
     * Forge's overload with alpha.
     */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green, float blue, float alpha, int[] lights, int packedOverlay, boolean useQuadColorData) {
    }
}
