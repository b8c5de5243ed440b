package net.calnotix.compat.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;

// Compatibility buffer for block-entity render states.
public class BlockEntityRenderState {
    /**
     * Starts at BlockPos.ZERO rather than null, so readers can use the position before anything
     * assigns one.
     */
    public BlockPos blockPos = BlockPos.ZERO;
}
