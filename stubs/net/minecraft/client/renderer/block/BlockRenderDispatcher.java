// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.BlockRenderDispatcher (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper;
    private final ModelBlockRenderer modelRenderer;
    private final BlockEntityWithoutLevelRenderer blockEntityRenderer;
    private final BlockColors blockColors;

    public BlockRenderDispatcher(BlockModelShaper blockModelShaper, BlockEntityWithoutLevelRenderer blockEntityRenderer, BlockColors blockColors) {
        this.blockModelShaper = blockModelShaper;
        this.blockEntityRenderer = blockEntityRenderer;
        this.blockColors = blockColors;
        // Unlike Minecraft, which passes blockColors into its ModelBlockRenderer for tinting, this
        // stub's renderer gets no colors.
        this.modelRenderer = new ModelBlockRenderer();
    }

    public BakedModel getBlockModel(BlockState state) {
        return this.blockModelShaper.getBlockModel(state);
    }
}
