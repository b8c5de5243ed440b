// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.ChestBlockEntity (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;

public class ChestBlockEntity extends BlockEntity implements MenuProvider {
    public ChestBlockEntity(BlockPos pos) {
        super(pos);
    }

    private final ItemStack[] items = new ItemStack[27];

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }
}
