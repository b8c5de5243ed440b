// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.BlockModelShaper (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {

    public BakedModel getBlockModel(BlockState state) {
        return null;
    }
}
