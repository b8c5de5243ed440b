// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.ItemRenderer (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.ItemModelShaper;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;

public class ItemRenderer {
    private static final ModelResourceLocation TRIDENT_MODEL = new ModelResourceLocation("minecraft", "trident", "inventory");
    private static final ModelResourceLocation SPYGLASS_MODEL = new ModelResourceLocation("minecraft", "spyglass", "inventory");
    private final ItemModelShaper itemModelShaper;

    public ItemRenderer(ItemModelShaper itemModelShaper) {
        this.itemModelShaper = itemModelShaper;
    }

    /**
     * Empty in this stub; Minecraft writes the model's quads to the buffer.
     */
    public void renderModelLists(BakedModel model, ItemStack stack, int combinedLight, int combinedOverlay, PoseStack poseStack, VertexConsumer buffer) {
    }

    private static boolean hasAnimatedTexture(ItemStack stack) {
        return false;
    }

    public static VertexConsumer getCompassFoilBuffer(MultiBufferSource bufferSource, RenderType renderType, PoseStack.Pose pose) {
        return bufferSource.getBuffer(renderType);
    }

    public static VertexConsumer getCompassFoilBufferDirect(MultiBufferSource bufferSource, RenderType renderType, PoseStack.Pose pose) {
        return bufferSource.getBuffer(renderType);
    }

    /**
     * This stub ignores the glint flags and returns the plain buffer; Minecraft adds a glint layer
     * when glint is true.
     */
    public static VertexConsumer getFoilBuffer(MultiBufferSource bufferSource, RenderType renderType, boolean isItem, boolean glint) {
        return bufferSource.getBuffer(renderType);
    }

    public static VertexConsumer getFoilBufferDirect(MultiBufferSource bufferSource, RenderType renderType, boolean noEntity, boolean withGlint) {
        return bufferSource.getBuffer(renderType);
    }
}
