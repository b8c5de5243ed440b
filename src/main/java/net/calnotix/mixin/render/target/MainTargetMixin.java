/*
 * Replaces the main render target's framebuffer creation so that no GL objects are made. It
 * records the requested size as both buffer and view size, selects nearest filtering and marks the
 * framebuffer, color texture and depth buffer ids as -1.
 */
package net.calnotix.mixin.render.target;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(MainTarget.class)
public abstract class MainTargetMixin extends RenderTarget {
    protected MainTargetMixin(boolean useDepth) {
        super(useDepth);
    }

    @Overwrite
    private void createFrameBuffer(int width, int height) {
        calnotix$setMainTargetState(width, height);
    }

    private void calnotix$setMainTargetState(int width, int height) {
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
        this.filterMode = GL11.GL_NEAREST;
        // -1 marks that this target has no GL framebuffer, color texture or depth buffer of its
        // own.
        this.frameBufferId = -1;
        this.colorTextureId = -1;
        this.depthBufferId = -1;
    }
}
