// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntity (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.Level;

import net.minecraft.world.level.block.state.BlockState;

import net.minecraft.core.BlockPos;

/**
 * When built from a position alone, type and block state stay null; the game's constructor always
 * needs both.
 */
public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;
    protected boolean remove;

    protected BlockEntity(BlockPos pos) {
        this.worldPosition = pos;
    }

    public Level getLevel() {
        return this.level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean isRemoved() {
        return this.remove;
    }

    public BlockPos getBlockPos() {
        return this.worldPosition;
    }

    private BlockEntityType<?> type;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this(pos);
        this.type = type;
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return this.type;
    }

    public BlockState getBlockState() {
        return this.blockState;
    }
}
