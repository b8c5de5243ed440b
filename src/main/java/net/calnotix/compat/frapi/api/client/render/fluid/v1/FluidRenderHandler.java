/*
 * Callback that gives, for a fluid state at a position in a tint-aware block view, the sprites to
 * draw it with and its color as an int.
 */
package net.calnotix.compat.frapi.api.client.render.fluid.v1;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.FluidState;

public interface FluidRenderHandler {
    TextureAtlasSprite[] getFluidSprites(BlockAndTintGetter view, BlockPos pos, FluidState state);

    int getFluidColor(BlockAndTintGetter view, BlockPos pos, FluidState state);
}
