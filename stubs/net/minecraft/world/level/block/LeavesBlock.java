// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LeavesBlock (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.BlockState;
/**
 * Only persistent is declared; the game's leaves also have distance and waterlogged.
 */
public class LeavesBlock extends Block {

    public static final BooleanProperty PERSISTENT = BooleanProperty.create("persistent");

    private final StateDefinition<Block, BlockState> stateDefinition = new StateDefinition<>(this, PERSISTENT);

    @Override
    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }
}
