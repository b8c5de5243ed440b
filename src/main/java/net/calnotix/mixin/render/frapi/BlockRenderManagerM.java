/*
 * Takes over Forge's breaking-texture and single-block rendering on BlockRenderDispatcher by
 * injecting at the head of each and cancelling the original. Compat-layer block state models are
 * sent to FabricBlockModelRenderer and other models to the dispatcher's own ModelBlockRenderer.
 * The shadowed fields supply the model shaper, model renderer and block colors that both paths
 * read. The only case left to the original method is a breaking texture on a block whose shape is
 * not MODEL.
 */
package net.calnotix.mixin.render.frapi;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.RenderTypeHelper;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.client.model.data.ModelData;
import net.calnotix.compat.frapi.api.renderer.v1.render.FabricBlockModelRenderer;
import net.calnotix.compat.frapi.api.renderer.v1.render.RenderLayerHelper;
import net.calnotix.compat.minecraft.client.renderer.block.model.BlockStateModel;
import net.calnotix.render.frapi.DummyBlockAndTintGetter;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockRenderDispatcher.class)
abstract class BlockRenderManagerM {
    @Shadow
    @Final
    private BlockModelShaper blockModelShaper;

    @Shadow
    @Final
    private ModelBlockRenderer modelRenderer;

    @Shadow
    @Final
    private BlockColors blockColors;

    @Shadow
    public abstract BakedModel getBlockModel(BlockState state);

    @Inject(method = "renderBreakingTexture(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/BlockAndTintGetter;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraftforge/client/model/data/ModelData;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void renderBreakingTextureFrapi(BlockState state, BlockPos pos, BlockAndTintGetter level,
                                            PoseStack poseStack, VertexConsumer buffer, ModelData modelData,
                                            CallbackInfo ci) {
        // The method returns without cancelling, so the original Forge method handles non-model
        // shapes.
        if (state.getRenderShape() != RenderShape.MODEL) {
            return;
        }

        BakedModel bakedModel = this.blockModelShaper.getBlockModel(state);
        if (bakedModel instanceof BlockStateModel blockStateModel) {
            // Every layer goes to the single crumbling buffer, with no overlay. The seed comes
            // from state.getSeed(pos), as in the fallback below, so position-driven variation
            // matches.
            FabricBlockModelRenderer.render(this.modelRenderer, level, blockStateModel, state, pos, poseStack,
                    layer -> buffer, true, state.getSeed(pos), OverlayTexture.NO_OVERLAY);
            ci.cancel();
            return;
        }

        // Fallback tessellation uses a fresh RandomSource and passes the ModelData through, with
        // no render type.
        this.modelRenderer.tesselateBlock(level, bakedModel, state, pos, poseStack, buffer, true,
                RandomSource.create(), state.getSeed(pos), OverlayTexture.NO_OVERLAY, modelData, null);
        ci.cancel();
    }

    @Inject(method = "renderSingleBlock(Lnet/minecraft/world/level/block/state/BlockState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraftforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void renderSingleBlockFrapi(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource,
                                        int light, int overlay, ModelData modelData, RenderType renderType,
                                        CallbackInfo ci) {
        RenderShape renderShape = state.getRenderShape();
        // Invisible blocks cancel the original without drawing anything.
        if (renderShape == RenderShape.INVISIBLE) {
            ci.cancel();
            return;
        }

        if (renderShape == RenderShape.MODEL) {
            BakedModel bakedModel = this.getBlockModel(state);
            // Tint is read with no level or position, for tint index 0, and split from 0xRRGGBB
            // into floats. For example, 0x80FF00 gives red 128/255 ≈ 0.50, green 1.0 and blue 0.0.
            int tint = this.blockColors.getColor(state, null, null, 0);
            float red = (tint >> 16 & 0xFF) / 255.0F;
            float green = (tint >> 8 & 0xFF) / 255.0F;
            float blue = (tint & 0xFF) / 255.0F;
            if (bakedModel instanceof BlockStateModel blockStateModel) {
                // The loaded client level is used when present, otherwise the placeholder getter;
                // the block position is always the origin.
                BlockAndTintGetter level = Minecraft.getInstance().level != null
                        ? Minecraft.getInstance().level : DummyBlockAndTintGetter.INSTANCE;
                FabricBlockModelRenderer.render(poseStack.last(),
                        layer -> bufferSource.getBuffer(
                                renderType != null ? renderType : RenderLayerHelper.getEntityBlockLayer(layer)),
                        blockStateModel, red, green, blue, light, overlay, level, BlockPos.ZERO, state);
            } else {
                // The render types are picked with a fixed seed of 42, so the same state always
                // gets the same set. These models use the same tint.
                for (RenderType type : bakedModel.getRenderTypes(state, RandomSource.create(42L), modelData)) {
                    // Each chosen render type gets its own buffer, either the caller's override or
                    // Forge's entity render type for that type.
                    modelRenderer.renderModel(poseStack.last(),
                            bufferSource.getBuffer(
                                    renderType != null ? renderType : RenderTypeHelper.getEntityRenderType(type, false)),
                            state, bakedModel, red, green, blue, light, overlay, modelData, type);
                }
            }
        } else if (renderShape == RenderShape.ENTITYBLOCK_ANIMATED) {
            // Animated entity blocks are drawn by the custom renderer of an item stack of the
            // block, with display context NONE.
            ItemStack stack = new ItemStack(state.getBlock());
            IClientItemExtensions.of(stack).getCustomRenderer().renderByItem(stack, ItemDisplayContext.NONE,
                    poseStack, bufferSource, light, overlay);
        }

        // Every shape that reaches here cancels, so the original method never runs after this
        // handler.
        ci.cancel();
    }
}
