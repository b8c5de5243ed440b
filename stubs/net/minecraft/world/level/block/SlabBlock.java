// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SlabBlock (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class SlabBlock extends Block {
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
}
