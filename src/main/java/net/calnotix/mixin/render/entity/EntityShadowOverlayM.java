/*
 * Injects at the start of the dispatcher's shadow rendering and ends the current batch of the
 * client's shared buffer source, so geometry queued earlier in that source is drawn before the
 * shadow.
 */
package net.calnotix.mixin.render.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityShadowOverlayM {
    @Inject(method = "renderShadow", at = @At("HEAD"))
    private static void calnotix$preserveVanillaEntityShadow(CallbackInfo ci) {
        // Flush pending buffered geometry before the vanilla shadow is drawn.
        Minecraft.getInstance().renderBuffers().bufferSource().endBatch();
    }
}
