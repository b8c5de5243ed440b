// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.Blocks;
import java.util.Map;
import java.util.HashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;

/**
 * Unlike the game's class, setValue makes a new object each time, getValue gives null for an unset
 * property instead of throwing, and render shape, occlusion and fluid are fixed.
 */
public class BlockState {
    private final Block owner;

    public BlockState(Block owner) {
        this.owner = owner;
    }

    public Block getBlock() {
        return this.owner;
    }

    public RenderShape getRenderShape() {
        return RenderShape.MODEL;
    }

    public long getSeed(BlockPos pos) {
        return (long) pos.getX() * 3129871L ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
    }

    public boolean canOcclude() {
        return true;
    }

    private final Map<Property<?>, Comparable<?>> values = new HashMap<>();

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean isAir() {
        return owner == Blocks.AIR;
    }

    public FluidState getFluidState() {
        return FluidState.EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        return (T) values.get(property);
    }

    /** A state of the same block with that property changed. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        BlockState changed = new BlockState(owner);
        changed.values.putAll(values);
        changed.values.put(property, value);
        return changed;
    }
}
