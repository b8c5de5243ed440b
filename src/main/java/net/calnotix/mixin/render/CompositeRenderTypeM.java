package net.calnotix.mixin.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(RenderType.class)
public abstract class CompositeRenderTypeM {
    @Shadow
    @Final
    private boolean f_110393_;

    @Overwrite
    public void m_276775_(BufferBuilder buffer, VertexSorting vertexSorting) {
        // When building() is false, nothing is set up, uploaded or cleared.
        if (buffer.building()) {
            if (this.f_110393_) {
                // Sorting happens only when f_110393_ is set, and always before end() is
                // called.
                buffer.setQuadSorting(vertexSorting);
            }

            ((RenderType) (Object) this).setupRenderState();
            // The upload sits between setupRenderState and clearRenderState, so it runs inside that state.
            BufferUploader.drawWithShader(buffer.end());
            ((RenderType) (Object) this).clearRenderState();
        }
    }
}
