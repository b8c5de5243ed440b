/*
 * Create's renderRotatingBuffer first offers its draw to CreateDynamicObjectContract.tryDraw,
 * passing the block entity, super buffer, pose stack and light. If tryDraw returns true, the call
 * is cancelled and Create's own buffer draw is skipped; if it returns false, Create draws as
 * usual. The vertex consumer is not forwarded.
 */
package net.calnotix.mixin.compatibility;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.calnotix.compat.create.CreateDynamicObjectContract;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer", remap = false)
public final class CreateKineticRendererM {

    @Inject(
            method = "renderRotatingBuffer(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/createmod/catnip/render/SuperByteBuffer;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;I)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void calnotix$tryCreateDynamicDraw(@Coerce Object blockEntity,
                                                      @Coerce Object superBuffer,
                                                      PoseStack poseStack,
                                                      VertexConsumer consumer,
                                                      int light,
                                                      CallbackInfo ci) {
        if (CreateDynamicObjectContract.tryDraw(blockEntity, superBuffer, poseStack, light)) {
            ci.cancel();
        }
    }
}
