/*
 * Runs at the start of LightTexture.turnOnLightLayer and binds the light texture to texture slot 2
 * on two paths: the GL-style texture id through RenderSystem, and the matching Vulkan image
 * through VTextureSelector.
 */
package net.calnotix.mixin.texture.update;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.calnotix.gl.VkGlTexture;
import net.calnotix.vulkan.texture.VTextureSelector;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightTexture.class)
public class MLightTexture {
    @Shadow
    @Final
    private DynamicTexture lightTexture;

    @Inject(method = "turnOnLightLayer", at = @At("HEAD"))
    private void calnotix$bindLightTexture(CallbackInfo ci) {
        RenderSystem.setShaderTexture(2, this.lightTexture.getId());
        VkGlTexture texture = VkGlTexture.getTexture(this.lightTexture.getId());
        // The Vulkan bind is skipped when no VkGlTexture is registered for the id or it has no
        // image yet; the RenderSystem slot is still set.
        if (texture != null && texture.getVulkanImage() != null) {
            VTextureSelector.bindTexture(2, texture.getVulkanImage());
        }
    }
}
