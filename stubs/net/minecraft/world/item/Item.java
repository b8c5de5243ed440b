// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {

    @Override
    public Item asItem() {
        return this;
    }
}
