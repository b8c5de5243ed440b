/*
 * Mixin accessor interface that exposes BlockRenderDispatcher's private blockColors and
 * blockEntityRenderer fields to code that casts a dispatcher to it.
 */
package net.calnotix.mixin.render.frapi;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BlockRenderDispatcher.class)
public interface BlockRenderDispatcherAccessor {
    @Accessor("blockColors")
    BlockColors getBlockColors();

    /**
     * Despite the getter's name, it returns the blockEntityRenderer field.
     */
    @Accessor("blockEntityRenderer")
    BlockEntityWithoutLevelRenderer getBlockEntityModelsGetter();
}
