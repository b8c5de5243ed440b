/*
 * Replaces both `putBulkData` overloads so that baked quads reach the consumer through the
 * shadowed per-vertex `vertex` call. The overload without alpha forwards with alpha 1.0, and the
 * other does all the work. For each packed vertex it reads position, colour, UV, light and normal.
 * It scales the colour by brightness and the tint, and merges light and normal through
 * `BakedQuadUtil`. It moves the position by the pose matrix and emits one full vertex.
 */
package net.calnotix.mixin.render.vertex;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Vec3i;
import net.calnotix.render.vertex.BakedQuadUtil;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(VertexConsumer.class)
public interface VertexConsumerM {

    @Shadow
    void vertex(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v, int overlay, int light, float normalX, float normalY, float normalZ);

    @Overwrite
    default void putBulkData(PoseStack.Pose matrix, BakedQuad quad, float[] brightness, float red, float green, float blue, int[] lights, int overlay, boolean useQuadColorData) {
        // Forwards with alpha 1.0, so callers of the older signature get opaque tinting without
        // duplicating the loop.
        putBulkData(matrix, quad, brightness, red, green, blue, 1.0F, lights, overlay, useQuadColorData);
    }

    @Overwrite(remap = false)
    default void putBulkData(PoseStack.Pose matrix, BakedQuad bakedQuad, float[] brightnessList, float red, float green, float blue, float alpha, int[] lights, int packedOverlay, boolean useQuadColorData) {
        int[] vertices = bakedQuad.getVertices();
        // The face direction's integer normal is the fallback normal for every vertex of the quad.
        Vec3i baseNormal = bakedQuad.getDirection().getNormal();
        Vector3f baseNormalVec = new Vector3f(baseNormal.getX(), baseNormal.getY(), baseNormal.getZ());
        Matrix4f matrix4f = matrix.pose();
        Matrix3f matrix3f = matrix.normal();
        // The face normal is transformed by the normal matrix once, before the loop, and the same
        // result is shared by all vertices. `applyBakedNormal` also receives `matrix3f`, for
        // per-vertex normals packed in the quad.
        baseNormalVec.mul(matrix3f);

        // Each baked vertex occupies 8 ints
        int vertexCount = vertices.length / 8;

        for(int vertexIndex = 0; vertexIndex < vertexCount; ++vertexIndex) {
            int base = vertexIndex * 8;

            // Position, UV and the two trailing words are stored as raw ints, so floats are
            // recovered bit-for-bit with `intBitsToFloat` rather than converted numerically.
            float x = Float.intBitsToFloat(vertices[base]);
            float y = Float.intBitsToFloat(vertices[base + 1]);
            float z = Float.intBitsToFloat(vertices[base + 2]);

            float r, g, b, a;
            if (useQuadColorData) {
                // Packed colour keeps red in the lowest byte and alpha in the highest. For
                // example, `0x80FF4020` gives red 32/255≈0.125, green 64/255≈0.251, blue 1.0 and
                // alpha 128/255≈0.502. The `>>>` shifts keep a negative int from smearing sign
                // bits.
                int col = vertices[base + 3];
                float quadRed = (col & 255) / 255.0f;
                float quadGreen = (col >>> 8 & 255) / 255.0f;
                float quadBlue = (col >>> 16 & 255) / 255.0f;
                float quadAlpha = (col >>> 24 & 255) / 255.0f;

                r = quadRed * brightnessList[vertexIndex] * red;
                g = quadGreen * brightnessList[vertexIndex] * green;
                b = quadBlue * brightnessList[vertexIndex] * blue;
                // Alpha is never scaled by per-vertex brightness, only by the quad alpha and the
                // caller's alpha.
                a = quadAlpha * alpha;
            }
            else {
                // Without quad colour data, the baked colour word is ignored and only brightness
                // times tint is used.
                r = brightnessList[vertexIndex] * red;
                g = brightnessList[vertexIndex] * green;
                b = brightnessList[vertexIndex] * blue;
                a = alpha;
            }

            float u = Float.intBitsToFloat(vertices[base + 4]);
            float v = Float.intBitsToFloat(vertices[base + 5]);
            // The caller's per-vertex light and the light word baked into the quad are combined by
            // `BakedQuadUtil`.
            int light = BakedQuadUtil.applyBakedLighting(lights[vertexIndex], vertices[base + 6]);

            Vector3f normal = BakedQuadUtil.applyBakedNormal(baseNormalVec, vertices[base + 7], matrix3f);

            // w is 1 so the pose matrix's translation applies. After the multiply only x, y and z
            // are passed on, and w is dropped.
            Vector4f pos = new Vector4f(x, y, z, 1.0f);
            pos.mul(matrix4f);

            vertex(pos.x(), pos.y(), pos.z(),
                    r, g, b, a,
                    u, v,
                    packedOverlay, light,
                    normal.x(), normal.y(), normal.z());
        }
    }
}
