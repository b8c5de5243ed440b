/*
 * Stateless singleton world view for model rendering when no real level is available. Block, fluid
 * and block entity lookups and height bounds are delegated to EmptyBlockGetter. Shade is 1 for
 * every face, the block tint is -1 and the light engine is null.
 */
package net.calnotix.render.frapi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

public final class DummyBlockAndTintGetter implements BlockAndTintGetter {
    public static final DummyBlockAndTintGetter INSTANCE = new DummyBlockAndTintGetter();

    /**
     * The constructor is private, so INSTANCE is the only object.
     */
    private DummyBlockAndTintGetter() {
    }

    @Override
    public float getShade(Direction direction, boolean shaded) {
        return 1.0F;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return null;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver colorResolver) {
        // -1 has every bit set, so each color channel is 255, full white.
        return -1;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return EmptyBlockGetter.INSTANCE.getBlockEntity(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return EmptyBlockGetter.INSTANCE.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return EmptyBlockGetter.INSTANCE.getFluidState(pos);
    }

    @Override
    public int getHeight() {
        return EmptyBlockGetter.INSTANCE.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return EmptyBlockGetter.INSTANCE.getMinBuildHeight();
    }
}
