/*
 * Routes render target binding, clearing, blitting, depth copying and texture id lookups onto the
 * Vulkan renderer. Every method branches on whether the instance is the MainTarget. The main
 * target owns no GL objects: its ids are held at -1 and its color and depth come from the
 * renderer's main pass. Other targets work through ids registered with VkGlTexture and
 * VkGlFramebuffer. For the main target, bindWrite starts a frame when none is recording, so a
 * write bind can be what opens the frame.
 */
package net.calnotix.mixin.render.target;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.calnotix.compat.blaze3d.opengl.GlStateManager;
import net.calnotix.compat.blaze3d.textures.GpuTexture;
import net.calnotix.gl.VkGlFramebuffer;
import net.calnotix.gl.VkGlTexture;
import net.calnotix.render.engine.VkGpuTexture;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.pass.MainPass;
import net.calnotix.vulkan.texture.ImageUtil;
import net.calnotix.vulkan.util.DrawUtil;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderTarget.class)
public abstract class RenderTargetMixin {

    @Shadow public int width;
    @Shadow public int height;
    @Shadow public int viewWidth;
    @Shadow public int viewHeight;
    @Shadow public int frameBufferId;
    @Shadow public int colorTextureId;
    @Shadow public int depthBufferId;
    @Shadow public int filterMode;
    @Shadow @Final public boolean useDepth;

    @Shadow @Final private float[] clearChannels;

    /**
     * Runs before vanilla createBuffers. For the main target it records the size and nearest
     * filter, sets all ids to -1 and cancels, so no GL framebuffer is allocated. Other targets
     * return here and continue into the vanilla body.
     */
    @Inject(method = "createBuffers", at = @At("HEAD"), cancellable = true)
    private void calnotix$skipMainTargetCreateBuffers(int width, int height, boolean onMac, CallbackInfo ci) {
        if (!((Object) this instanceof MainTarget)) {
            return;
        }

        RenderSystem.assertOnRenderThreadOrInit();
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
        this.filterMode = GL11.GL_NEAREST;
        this.frameBufferId = -1;
        this.colorTextureId = -1;
        this.depthBufferId = -1;
        ci.cancel();
    }

    /**
     * Destroying the main target only resets its ids to -1 and cancels, because there are no GL
     * objects to free. Other targets fall through to the vanilla destroy.
     */
    @Inject(method = "destroyBuffers", at = @At("HEAD"), cancellable = true)
    private void calnotix$skipMainTargetDestroyBuffers(CallbackInfo ci) {
        if (!((Object) this instanceof MainTarget)) {
            return;
        }

        RenderSystem.assertOnRenderThreadOrInit();
        this.frameBufferId = -1;
        this.colorTextureId = -1;
        this.depthBufferId = -1;
        ci.cancel();
    }

    @Overwrite
    public void bindRead() {
        RenderSystem.assertOnRenderThread();

        // The main target's color lives in the main pass, so bindAsTexture binds that image and
        // the -1 colorTextureId is never used.
        if ((Object) this instanceof MainTarget) {
            Renderer.getInstance().getMainPass().bindAsTexture();
            return;
        }

        VkGlTexture.bindTexture(this.colorTextureId);

        VkGlTexture texture = VkGlTexture.getTexture(this.colorTextureId);

        // An id with no registered texture, or a texture with no Vulkan image, stays bound but
        // gets no layout transition.
        if (texture == null || texture.getVulkanImage() == null) {
            return;
        }

        // Moves the image into a read-only layout so shaders can sample it after it has been
        // rendered into.
        texture.getVulkanImage().readOnlyLayout();
    }

    @Overwrite
    public void unbindRead() {
        RenderSystem.assertOnRenderThreadOrInit();
        VkGlTexture.bindTexture(0);
    }

    @Overwrite
    public void copyDepthFrom(RenderTarget renderTarget) {
        RenderSystem.assertOnRenderThreadOrInit();

        // Both ids go through getDepthTextureId, so a main target on either side resolves to the
        // main pass depth attachment.
        VkGlTexture srcTexture = VkGlTexture.getTexture(renderTarget.getDepthTextureId());
        VkGlTexture dstTexture = VkGlTexture.getTexture(this.getDepthTextureId());

        if (srcTexture == null || dstTexture == null || srcTexture.getVulkanImage() == null || dstTexture.getVulkanImage() == null) {
            return;
        }

        // Copies only the overlapping region from the origin with zero offsets. For example, a
        // source of 800x600 and a destination of 640x480 copy 640x480.
        ImageUtil.copyImage(
                srcTexture.getVulkanImage(),
                dstTexture.getVulkanImage(),
                0,
                0,
                0,
                0,
                0,
                Math.min(renderTarget.width, this.width),
                Math.min(renderTarget.height, this.height)
        );
    }

    @Overwrite
    public void bindWrite(boolean setViewport) {
        RenderSystem.assertOnRenderThreadOrInit();

        if ((Object) this instanceof MainTarget) {
            // While the swap chain is being recreated, only the viewport is set. No frame is begun
            // and the main pass is not rebound.
            if (Renderer.getInstance().isRecreatingSwapChain()) {
                if (setViewport) {
                    GlStateManager._viewport(0, 0, this.viewWidth, this.viewHeight);
                }
                return;
            }

            if (!Renderer.isRecording()) {
                Renderer.getInstance().beginFrame();
            }

            Renderer.getInstance().getMainPass().rebindMainTarget();
            // Viewport and scissor go back to the renderer defaults before the optional viewport
            // below narrows them to viewWidth by viewHeight.
            Renderer.resetViewport();
            Renderer.resetScissor();
        } else {
            VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, this.frameBufferId);
        }

        if (setViewport) {
            GlStateManager._viewport(0, 0, this.viewWidth, this.viewHeight);
        }
    }

    @Overwrite
    public void unbindWrite() {
        RenderSystem.assertOnRenderThreadOrInit();

        // The main target has no GL framebuffer to unbind, so the main pass stays bound.
        if ((Object) this instanceof MainTarget) {
            return;
        }

        VkGlFramebuffer.bindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    @Overwrite
    public void clear(boolean getError) {
        RenderSystem.assertOnRenderThreadOrInit();

        // The main target is not cleared through this path.
        if ((Object) this instanceof MainTarget) {
            return;
        }

        // Binds this target with a full viewport, clears color to the stored clear channels and,
        // when useDepth is set, depth to 1.0, then binds framebuffer 0.
        bindWrite(true);

        com.mojang.blaze3d.platform.GlStateManager._clearColor(this.clearChannels[0], this.clearChannels[1], this.clearChannels[2], this.clearChannels[3]);

        int clearMask = GL11.GL_COLOR_BUFFER_BIT;

        if (this.useDepth) {
            com.mojang.blaze3d.platform.GlStateManager._clearDepth(1.0D);
            clearMask |= GL11.GL_DEPTH_BUFFER_BIT;
        }

        GlStateManager._clear(clearMask, getError);
        unbindWrite();
    }

    @Overwrite
    public void blitToScreen(int width, int height) {
        // Blending defaults to disabled.
        blitToScreen(width, height, true);
    }

    @Overwrite
    public void blitToScreen(int width, int height, boolean disableBlend) {
        RenderSystem.assertOnRenderThread();

        // Nothing is drawn for the main target, or when the color texture id is 0.
        if ((Object) this instanceof MainTarget || this.colorTextureId == 0) {
            return;
        }

        // Rebinding the main pass and resetting viewport and scissor makes the blit land in the
        // main target, whatever was bound before.
        Renderer.getInstance().getMainPass().rebindMainTarget();
        Renderer.resetViewport();
        Renderer.resetScissor();

        GlStateManager._viewport(0, 0, width, height);
        // Alpha writes are masked off so the destination keeps its alpha. Depth test and depth
        // writes are off so the full-screen quad is neither rejected nor written to depth.
        GlStateManager._colorMask(true, true, true, false);
        GlStateManager._disableDepthTest();
        GlStateManager._depthMask(false);

        if (disableBlend) {
            GlStateManager._disableBlend();
        } else {
            GlStateManager._enableBlend();
            GlStateManager._blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        }

        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(this.colorTextureId);

        DrawUtil.blitToScreen();

        // Restores full color and depth writes, enables the depth test and disables blending,
        // whatever the state was before the blit.
        GlStateManager._colorMask(true, true, true, true);
        GlStateManager._depthMask(true);
        GlStateManager._enableDepthTest();
        GlStateManager._disableBlend();
    }

    /**
     * For the main target this reports the id of the main pass color attachment when it is a
     * VkGpuTexture. Otherwise it falls back to the stored field, which is -1 for the main target.
     */
    @Overwrite
    public int getColorTextureId() {
        if ((Object) this instanceof MainTarget) {
            MainPass mainPass = Renderer.getInstance().getMainPass();
            GpuTexture attachment = mainPass.getColorAttachment();

            if (attachment instanceof VkGpuTexture vkGpuTexture) {
                return vkGpuTexture.glId();
            }
        }

        return this.colorTextureId;
    }

    /**
     * Mirrors getColorTextureId for depth. If the main pass depth attachment is not a
     * VkGpuTexture, depthBufferId is returned.
     */
    @Overwrite
    public int getDepthTextureId() {
        if ((Object) this instanceof MainTarget) {
            MainPass mainPass = Renderer.getInstance().getMainPass();
            GpuTexture attachment = mainPass.getDepthAttachment();

            if (attachment instanceof VkGpuTexture vkGpuTexture) {
                return vkGpuTexture.glId();
            }
        }

        return this.depthBufferId;
    }
}
