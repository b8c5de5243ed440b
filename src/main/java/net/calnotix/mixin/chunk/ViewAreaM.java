/*
 * At the start of ViewArea.createChunks, sets the view distance to zero through the shadowed
 * setter, so the chunk creation that follows runs with a view distance of 0 instead of the
 * configured one.
 */
package net.calnotix.mixin.chunk;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ViewArea.class)
public abstract class ViewAreaM {
    @Shadow
    protected abstract void setViewDistance(int viewDistance);

    @Inject(method = "createChunks", at = @At("HEAD"))
    private void skipAllocation(ChunkRenderDispatcher chunkRenderDispatcher, CallbackInfo ci) {
        this.setViewDistance(0);
    }
}
