// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game's class, state ids follow the order in which states are first asked for, and
 * asItem makes a fresh Item per block instead of returning the registered one.
 */
public class Block implements ItemLike {
    /** The block-state id registry: a state gets the next id the first time it is asked for. */
    private static final java.util.Map<BlockState, Integer> STATE_IDS = new java.util.concurrent.ConcurrentHashMap<>();

    private final BlockState defaultBlockState = new BlockState(this);
    private Item item;

    public static int getId(BlockState state) {
        synchronized (STATE_IDS) {
            return STATE_IDS.computeIfAbsent(state, ignored -> STATE_IDS.size());
        }
    }

    public final BlockState defaultBlockState() {
        return this.defaultBlockState;
    }

    @Override
    public Item asItem() {
        if (this.item == null) {
            this.item = new Item();
        }
        return this.item;
    }

    public static final int UPDATE_ALL = 3;

    private final StateDefinition<Block, BlockState> emptyStateDefinition = new StateDefinition<>(this);

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return emptyStateDefinition;
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        return new Holder.Reference<>(ResourceKey.create(ResourceKey.createRegistryKey(new ResourceLocation("block")), BuiltInRegistries.BLOCK.getKey(this)));
    }
}
