// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BlockItem (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return this.block;
    }
}
