package net.calnotix.compat.frapi.api.renderer.v1.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;
import net.calnotix.compat.minecraft.client.renderer.block.model.BlockStateModel;
import net.calnotix.compat.minecraft.client.renderer.chunk.ChunkSectionLayer;

/**
 * Draws BlockStateModels outside the chunk builder: each quad goes to the consumer the caller
 * hands out for the model's layer.
 */
public final class FabricBlockModelRenderer {
    private FabricBlockModelRenderer() {
    }

    /**
     * Draws the model at a fixed light, as for items and single blocks. Only tinted quads take the
     * given colour.
     */
    public static void render(PoseStack.Pose pose, Function<ChunkSectionLayer, VertexConsumer> buffers,
                              BlockStateModel model, float red, float green, float blue, int light, int overlay,
                              BlockAndTintGetter level, BlockPos pos, BlockState state) {
        emit(pose, buffers.apply(model.getRenderLayer(state)), model, state, red, green, blue, light, overlay, 42L);
    }

    /**
     * Draws the model in a level. A model that is also a BakedModel goes through the vanilla
     * tesselation, which lights and culls it from the level; any other is drawn at full light.
     */
    public static void render(ModelBlockRenderer modelRenderer, BlockAndTintGetter level, BlockStateModel model,
                              BlockState state, BlockPos pos, PoseStack poseStack,
                              Function<ChunkSectionLayer, VertexConsumer> buffers, boolean cull, long seed, int overlay) {
        ChunkSectionLayer layer = model.getRenderLayer(state);
        VertexConsumer consumer = buffers.apply(layer);
        if (model instanceof BakedModel bakedModel) {
            modelRenderer.tesselateBlock(level, bakedModel, state, pos, poseStack, consumer, cull,
                    RandomSource.create(), seed, overlay, ModelData.EMPTY, layer.renderType());
            return;
        }
        emit(poseStack.last(), consumer, model, state, 1.0F, 1.0F, 1.0F, LightTexture.FULL_BRIGHT, overlay, seed);
    }

    /**
     * The six face lists, then the unculled list, each fetched with the same seed.
     */
    private static void emit(PoseStack.Pose pose, VertexConsumer consumer, BlockStateModel model, BlockState state,
                             float red, float green, float blue, int light, int overlay, long seed) {
        RandomSource random = RandomSource.create();
        for (int i = 0; i <= Direction.values().length; i++) {
            Direction side = i < Direction.values().length ? Direction.values()[i] : null;
            random.setSeed(seed);
            for (BakedQuad quad : model.getQuads(state, side, random)) {
                if (quad.isTinted()) {
                    consumer.putBulkData(pose, quad, red, green, blue, light, overlay);
                } else {
                    consumer.putBulkData(pose, quad, 1.0F, 1.0F, 1.0F, light, overlay);
                }
            }
        }
    }
}
