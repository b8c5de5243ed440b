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
        // When m_85732_() is false, nothing is set up, uploaded or cleared.
        if (buffer.m_85732_()) {
            if (this.f_110393_) {
                // Sorting happens only when f_110393_ is set, and always before m_231175_ is
                // called.
                buffer.m_277127_(vertexSorting);
            }

            ((RenderType) (Object) this).m_110185_();
            // The upload sits between m_110185_ and m_110188_, so it runs inside that state.
            BufferUploader.m_231202_(buffer.m_231175_());
            ((RenderType) (Object) this).m_110188_();
        }
    }
}
