/*
 * Replaces the vanilla block model renderer's renderModel with two paths. Models that are
 * compat-layer block state models go to FabricBlockModelRenderer, which gets a placeholder world
 * at the origin. Other models have their quads emitted one list at a time: six face lists, then
 * the unculled list. Each quad gets a color multiplier and is written either through vanilla
 * putBulkData or, when the consumer can be viewed as an ExtendedVertexBuilder, vertex by vertex.
 * In the per-vertex path, positions and normals are transformed and baked lighting is applied.
 */
package net.calnotix.mixin.render.frapi;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.calnotix.compat.frapi.api.renderer.v1.render.FabricBlockModelRenderer;
import net.calnotix.compat.minecraft.client.renderer.block.model.BlockStateModel;
import net.calnotix.interfaces.ExtendedVertexBuilder;
import net.calnotix.render.frapi.DummyBlockAndTintGetter;
import net.calnotix.render.chunk.build.frapi.helper.ColorHelper;
import net.calnotix.render.vertex.BakedQuadUtil;
import net.calnotix.render.vertex.format.I32_SNorm;
import net.calnotix.vulkan.util.ColorUtil;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(ModelBlockRenderer.class)
abstract class BlockModelRendererM {
    /**
     * @reason Route FRAPI block state models through their full render entry point,
     * while emitting quads directly for ordinary models.
     */
    @Overwrite
    public void renderModel(PoseStack.Pose pose, VertexConsumer buffer, @Nullable BlockState state,
                            BakedModel model, float red, float green, float blue, int light, int overlay) {
        if (model instanceof BlockStateModel blockStateModel) {
            // The layer callback ignores the layer and returns the one caller buffer, so every
            // layer of the model lands in the same consumer. A null state is replaced by the
            // default air state.
            FabricBlockModelRenderer.render(pose, layer -> buffer, blockStateModel, red, green, blue, light, overlay,
                    DummyBlockAndTintGetter.INSTANCE, BlockPos.ZERO,
                    state != null ? state : Blocks.AIR.defaultBlockState());
            return;
        }

        RandomSource random = RandomSource.create();
        for (Direction direction : Direction.values()) {
            // The seed is reset to 42 before each getQuads call, so every face list sees the same
            // random sequence and random-driven choices stay consistent across faces.
            random.setSeed(42L);
            renderQuadList(pose, buffer, red, green, blue, model.getQuads(state, direction, random), light, overlay);
        }

        random.setSeed(42L);
        // Quads with no cull direction are fetched with a null side and emitted after all six face
        // lists.
        renderQuadList(pose, buffer, red, green, blue, model.getQuads(state, null, random), light, overlay);
    }

    private static void renderQuadList(PoseStack.Pose pose, VertexConsumer buffer, float red, float green,
                                      float blue, List<BakedQuad> quads, int light, int overlay) {
        for (BakedQuad quad : quads) {
            float quadRed;
            float quadGreen;
            float quadBlue;
            // Only tinted quads use the caller's color, clamped to [0,1] (a red of 1.3 becomes
            // 1.0); untinted quads keep their own color by multiplying by 1.
            if (quad.isTinted()) {
                quadRed = Mth.clamp(red, 0.0F, 1.0F);
                quadGreen = Mth.clamp(green, 0.0F, 1.0F);
                quadBlue = Mth.clamp(blue, 0.0F, 1.0F);
            } else {
                quadRed = 1.0F;
                quadGreen = 1.0F;
                quadBlue = 1.0F;
            }

            calnotix$emitQuad(pose, buffer, quad, quadRed, quadGreen, quadBlue, light, overlay);
        }
    }

    private static void calnotix$emitQuad(PoseStack.Pose poseEntry, VertexConsumer vertexConsumer, BakedQuad quad,
                                           float red, float green, float blue, int light, int overlay) {
        ExtendedVertexBuilder extendedVertexBuilder = ExtendedVertexBuilder.of(vertexConsumer);
        // If the consumer cannot be viewed as an extended builder, vanilla putBulkData writes the
        // quad with the same multipliers, light and overlay.
        if (extendedVertexBuilder == null) {
            vertexConsumer.putBulkData(poseEntry, quad, red, green, blue, light, overlay);
            return;
        }

        // Vertex data is laid out as 8 ints per vertex: x, y, z as float bits, color, u, v as
        // float bits, light, normal. A 32-int quad therefore yields 4 vertices.
        int[] vertices = quad.getVertices();

        Vec3i normalSource = quad.getDirection().getNormal();
        Vector3f defaultNormal = new Vector3f(normalSource.getX(), normalSource.getY(), normalSource.getZ());
        Matrix4f pose = poseEntry.pose();
        Matrix3f normalPose = poseEntry.normal();
        // The face normal is transformed once per quad by the pose's normal matrix. It is then
        // handed to applyBakedNormal together with each vertex's own normal int.
        defaultNormal.mul(normalPose);

        int vertexCount = vertices.length / 8;
        for (int vertex = 0; vertex < vertexCount; ++vertex) {
            int base = vertex * 8;
            float x = Float.intBitsToFloat(vertices[base]);
            float y = Float.intBitsToFloat(vertices[base + 1]);
            float z = Float.intBitsToFloat(vertices[base + 2]);
            // The color is converted from vanilla packing so the ARGB unpackers read it,
            // multiplied by the tint, and repacked with alpha unchanged. A channel of 1.0 with
            // green tint 0.5 becomes 0.5.
            int quadColor = ColorHelper.fromVanillaColor(vertices[base + 3]);
            float r = ColorUtil.ARGB.unpackR(quadColor) * red;
            float g = ColorUtil.ARGB.unpackG(quadColor) * green;
            float b = ColorUtil.ARGB.unpackB(quadColor) * blue;
            float a = ColorUtil.ARGB.unpackA(quadColor);
            int color = ColorHelper.toVanillaColor(ColorUtil.ARGB.pack(r, g, b, a));
            float u = Float.intBitsToFloat(vertices[base + 4]);
            float v = Float.intBitsToFloat(vertices[base + 5]);
            // The caller's light is combined with the light baked into this vertex.
            int lightColor = BakedQuadUtil.applyBakedLighting(light, vertices[base + 6]);
            Vector3f normal = BakedQuadUtil.applyBakedNormal(defaultNormal, vertices[base + 7], normalPose);

            // w is 1 so the translation part of the pose matrix moves the position.
            Vector4f transformed = new Vector4f(x, y, z, 1.0F);
            transformed.mul(pose);

            // The extended builder takes the normal packed into a single int.
            int packedNormal = I32_SNorm.packNormal(normal.x(), normal.y(), normal.z());
            extendedVertexBuilder.vertex(transformed.x(), transformed.y(), transformed.z(), color, u, v, overlay,
                    lightColor, packedNormal);
        }
    }
}
