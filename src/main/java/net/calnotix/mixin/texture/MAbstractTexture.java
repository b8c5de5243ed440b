/*
 * Overwrites AbstractTexture's bind and setFilter so both go through VkGlTexture using the
 * texture's id. Filter changes are written as GL-style parameters on the bound texture.
 */
package net.calnotix.mixin.texture;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.calnotix.gl.VkGlTexture;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;

@Mixin(AbstractTexture.class)
public abstract class MAbstractTexture {

    @Shadow protected boolean blur;
    @Shadow protected boolean mipmap;
    @Shadow protected int id;

    @Overwrite
    public void bind() {
        // Off the render thread, the bind is queued with recordRenderCall and runs later, so the
        // texture is not yet bound when this returns.
        if (!RenderSystem.isOnRenderThreadOrInit())
            RenderSystem.recordRenderCall(this::calnotix$bindTexture);
        else {
            this.calnotix$bindTexture();
        }

    }

    @Overwrite
    public void setFilter(boolean blur, boolean mipmap) {
        // If both flags are unchanged, the method returns early and skips the bind and both
        // parameter writes.
        if (blur == this.blur && mipmap == this.mipmap)
            return;

        this.blur = blur;
        this.mipmap = mipmap;

        // The parameter calls name only the GL_TEXTURE_2D target and not an id, so this texture
        // must be bound first.
        this.calnotix$bindTexture();
        VkGlTexture.texParameteri(GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, blur ? GL11.GL_LINEAR : GL11.GL_NEAREST);

        // For example, blur false with mipmap true gives GL_NEAREST_MIPMAP_LINEAR, and blur true
        // with mipmap false gives GL_LINEAR.
        int minFilter = blur ? (mipmap ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR) : (mipmap ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST);
        VkGlTexture.texParameteri(GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, minFilter);
    }

    private void calnotix$bindTexture() {
        VkGlTexture.bindTexture(this.id);
    }
}
