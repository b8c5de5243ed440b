// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

/**
 * Acts as an empty world whatever is set: every block read gives air with no block entity,
 * setBlock stores nothing yet returns true, and the build range stays -64 to 320 in every
 * dimension.
 */
public abstract class Level implements BlockAndTintGetter {
    public final boolean isClientSide;

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return this.isClientSide;
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return FluidState.EMPTY;
    }

    @Override
    public int getHeight() {
        return 384;
    }

    @Override
    public int getMinBuildHeight() {
        return -64;
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        return 1.0F;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        // Null here, where the game always has a light engine.
        return null;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver colorResolver) {
        return -1;
    }

    public int getMaxBuildHeight() {
        return this.getMinBuildHeight() + this.getHeight();
    }

    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("the_end"));

    private ResourceKey<Level> dimension = OVERWORLD;
    private final GameRules gameRules = new GameRules();
    private long dayTime;
    private float rainLevel;
    private float thunderLevel;

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** Ticks since the world was created; the stand-in keeps no clock and reports 0. */
    public long getGameTime() {
        return 0L;
    }

    public void setDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return true;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /**
     * Ignores partialTick, unlike the game, which blends the previous and current levels.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel;
    }

    public void setThunderLevel(float thunderLevel) {
        this.thunderLevel = thunderLevel;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Plain: a lookup over the registry of that key (the host's LevelReader default); it holds nothing. */
    public <T> net.minecraft.core.HolderLookup<T> holderLookup(ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) {
        return new net.minecraft.core.HolderLookup<>() {
        };
    }
}
