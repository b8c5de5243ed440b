/*
 * Overwrites TextureUtil's id allocation and image preparation so they work on VkGlTexture objects
 * backed by a VulkanImage. prepareImage binds the id and sets level-of-detail parameters when
 * mipmaps are requested. It then maps the NativeImage format to a Vulkan format and reallocates
 * the Vulkan image only when its mip count, size or format no longer match.
 */
package net.calnotix.mixin.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import net.calnotix.gl.VkGlTexture;
import net.calnotix.vulkan.texture.VulkanImage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_MAX_LEVEL;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_MAX_LOD;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_MIN_LOD;
import static org.lwjgl.opengl.GL14.GL_TEXTURE_LOD_BIAS;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_R8G8B8A8_UNORM;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_R8_UNORM;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT;

@Mixin(TextureUtil.class)
public abstract class MTextureUtil {

    @Overwrite(remap = false)
    public static int generateTextureId() {
        RenderSystem.assertOnRenderThreadOrInit();
        return VkGlTexture.genTextureId();
    }

    @Overwrite(remap = false)
    public static void prepareImage(NativeImage.InternalGlFormat internalGlFormat, int id, int maxLevel, int width, int height) {
        RenderSystem.assertOnRenderThreadOrInit();
        VkGlTexture.bindTexture(id);

        // If binding yields no texture object, the method returns without setting parameters or
        // creating an image.
        VkGlTexture glTexture = VkGlTexture.getBoundTexture();

        if (glTexture == null)
            return;

        // A maxLevel of 0 means a single level, so the LOD parameters are left unchanged.
        if (maxLevel > 0) {
            GlStateManager._texParameter(GL_TEXTURE_2D, GL_TEXTURE_MAX_LEVEL, maxLevel);
            GlStateManager._texParameter(GL_TEXTURE_2D, GL_TEXTURE_MIN_LOD, 0);
            GlStateManager._texParameter(GL_TEXTURE_2D, GL_TEXTURE_MAX_LOD, maxLevel);
            GlStateManager._texParameter(GL_TEXTURE_2D, GL_TEXTURE_LOD_BIAS, 0.0F);
        }

        // RGB and RG use the same four-channel format as RGBA; only RED gets a single-channel
        // format.
        int vkFormat = switch (internalGlFormat) {
            case RGB, RG, RGBA -> VK_FORMAT_R8G8B8A8_UNORM;
            case RED -> VK_FORMAT_R8_UNORM;
        };

        var vulkanImage = glTexture.getVulkanImage();
        // The mip count is maxLevel + 1, so maxLevel 4 needs a five-level image. An image that
        // already matches is kept as is, along with its current contents.
        if (vulkanImage == null || vulkanImage.mipLevels != maxLevel + 1 || vulkanImage.width != width || vulkanImage.height != height || vulkanImage.format != vkFormat) {

            // The old image is freed before the replacement is attached to the texture.
            if (vulkanImage != null) vulkanImage.free();

            vulkanImage = VulkanImage.builder(width, height).setName("TextureUtil " + id)
                    .setMipLevels(maxLevel + 1)
                    .setFormat(vkFormat)
                    .addUsage(VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT)
                    .createVulkanImage();

            glTexture.setVulkanImage(vulkanImage);
            VkGlTexture.bindTexture(id);
        }
    }
}
