/*
 * Replaces ItemRenderer.render while keeping the vanilla and Forge flow. That flow covers: trident
 * and spyglass model substitution in GUI-like contexts, Forge camera transforms, centering,
 * per-pass and per-render-type emission through foil buffers, and otherwise the item's custom
 * renderer. Around that flow, GUI contexts open a GuiItemRenderState boundary, and each call
 * records its context and light with CreateLightingDiagnostics. The pose push and the boundary are
 * undone in a finally block, so a throwing model or renderer still leaves the pose stack balanced
 * and the boundary closed.
 */
package net.calnotix.mixin.render.frapi;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.MatrixUtil;

import net.minecraft.client.renderer.ItemModelShaper;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.calnotix.compat.render.GuiItemRenderState;
import net.calnotix.compat.render.ItemRenderContextPolicy;
import net.calnotix.dev.CreateLightingDiagnostics;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ItemRenderer.class)
abstract class ItemRendererM {
    @Shadow
    @Final
    private ItemModelShaper itemModelShaper;

    @Shadow
    @Final
    private static ModelResourceLocation TRIDENT_MODEL;

    @Shadow
    @Final
    private static ModelResourceLocation SPYGLASS_MODEL;

    @Shadow
    public abstract void renderModelLists(BakedModel model, ItemStack stack, int light, int overlay, PoseStack poseStack, VertexConsumer consumer);

    /**
     * @reason Wrap GUI item rendering in a GUI render state boundary and record item lighting diagnostics.
     */
    @Overwrite
    public void render(ItemStack itemStack, ItemDisplayContext context, boolean leftHanded, PoseStack poseStack,
                       MultiBufferSource multiBufferSource, int light, int overlay, BakedModel bakedModel) {
        // Empty stacks return before any push or boundary, so nothing needs undoing.
        if (itemStack.isEmpty()) {
            return;
        }

        poseStack.pushPose();
        boolean guiContext = ItemRenderContextPolicy.usesGuiRenderState(context);
        // The boundary is told whether the model is 3D, which is only evaluated when the context
        // uses the GUI render state.
        boolean gui3dPreview = guiContext && bakedModel.isGui3d();
        // This separate policy decides the model swap below and whether tridents draw their model
        // instead of the custom renderer.
        boolean guiLike = ItemRenderContextPolicy.isGuiLikeForModelSelection(context);
        GuiItemRenderState.Boundary guiItemBoundary = guiContext ? GuiItemRenderState.begin(gui3dPreview) : null;
        CreateLightingDiagnostics.recordItemBoundary(context, light);

        try {
            if (guiLike) {
                if (itemStack.is(Items.TRIDENT)) {
                    bakedModel = itemModelShaper.getModelManager().getModel(TRIDENT_MODEL);
                } else if (itemStack.is(Items.SPYGLASS)) {
                    bakedModel = itemModelShaper.getModelManager().getModel(SPYGLASS_MODEL);
                }
            }

            bakedModel = ForgeHooksClient.handleCameraTransforms(poseStack, bakedModel, context, leftHanded);
            // This centers the model's unit cube on the transformed origin.
            poseStack.translate(-0.5F, -0.5F, -0.5F);

            // Custom-renderer models, and tridents outside GUI-like contexts, go to the item's
            // custom renderer instead.
            if (!bakedModel.isCustomRenderer() && (!itemStack.is(Items.TRIDENT) || guiLike)) {
                boolean direct;
                // direct is false only for block items of half-transparent or stained glass pane
                // blocks, outside GUI and first person. For example, a stained glass pane in third
                // person uses the non-direct foil buffer.
                if (context != ItemDisplayContext.GUI && !context.firstPerson() && itemStack.getItem() instanceof BlockItem blockItem) {
                    direct = !(blockItem.getBlock() instanceof HalfTransparentBlock)
                            && !(blockItem.getBlock() instanceof StainedGlassPaneBlock);
                } else {
                    direct = true;
                }

                for (BakedModel modelPass : bakedModel.getRenderPasses(itemStack, direct)) {
                    for (RenderType renderType : modelPass.getRenderTypes(itemStack, direct)) {
                        VertexConsumer vertexConsumer;
                        // Animated-texture items with foil get a compass foil buffer built from a
                        // scaled pose: 0.5 in GUI, 0.75 in first person, unscaled otherwise. The
                        // push and pop keep that scaling off the model vertices.
                        if (hasAnimatedTexture(itemStack) && itemStack.hasFoil()) {
                            poseStack.pushPose();
                            PoseStack.Pose pose = poseStack.last();
                            if (context == ItemDisplayContext.GUI) {
                                MatrixUtil.mulComponentWise(pose.pose(), 0.5F);
                            } else if (context.firstPerson()) {
                                MatrixUtil.mulComponentWise(pose.pose(), 0.75F);
                            }

                            vertexConsumer = direct
                                    ? ItemRenderer.getCompassFoilBufferDirect(multiBufferSource, renderType, pose)
                                    : ItemRenderer.getCompassFoilBuffer(multiBufferSource, renderType, pose);
                            poseStack.popPose();
                        } else if (direct) {
                            vertexConsumer = ItemRenderer.getFoilBufferDirect(multiBufferSource, renderType, true, itemStack.hasFoil());
                        } else {
                            vertexConsumer = ItemRenderer.getFoilBuffer(multiBufferSource, renderType, true, itemStack.hasFoil());
                        }

                        // The model is drawn with the current pose, not the scaled foil pose.
                        this.renderModelLists(modelPass, itemStack, light, overlay, poseStack, vertexConsumer);
                    }
                }
            } else {
                IClientItemExtensions.of(itemStack).getCustomRenderer().renderByItem(itemStack, context, poseStack, multiBufferSource, light, overlay);
            }
        } finally {
            if (guiItemBoundary != null) {
                guiItemBoundary.close();
            }
            poseStack.popPose();
        }
    }

    /**
     * The body is a stub; Mixin binds calls to the target class's own hasAnimatedTexture.
     */
    @Shadow
    private static boolean hasAnimatedTexture(ItemStack itemStack) {
        throw new AssertionError();
    }
}
