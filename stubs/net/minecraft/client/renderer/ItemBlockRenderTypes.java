// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ItemBlockRenderTypes (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.BlockState;
public class ItemBlockRenderTypes {

    public static RenderType getChunkRenderType(BlockState state) {
        return RenderType.solid();
    }

    public static RenderType getRenderLayer(FluidState state) {
        return RenderType.translucent();
    }
}
