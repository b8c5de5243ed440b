// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemStack (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Unlike the game's class, enchant does nothing, hasFoil is always false, getMaxDamage is 0, and
 * copy keeps only the item and count, dropping the tag, damage and name.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null);

    private final Item item;
    private int count;
    private int damage;
    private CompoundTag tag;
    private Component hoverName;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = item == null ? 0 : count;
    }

    public ItemStack(ItemLike item) {
        this(item.asItem());
    }

    public boolean is(Item other) {
        return this.item == other;
    }

    public boolean hasFoil() {
        return false;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    public int getMaxDamage() {
        return 0;
    }

    public void setDamageValue(int damage) {
        this.damage = damage;
    }

    public void enchant(Enchantment enchantment, int level) {
    }

    public ItemStack setHoverName(Component name) {
        this.hoverName = name;
        return this;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public void setTag(CompoundTag tag) {
        this.tag = tag;
    }
}
