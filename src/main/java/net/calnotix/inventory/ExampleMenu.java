/*
 * A container menu with no slots, built on the registered example menu type. Shift-clicks move
 * nothing, and the menu never reports itself invalid.
 */
package net.calnotix.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.calnotix.registry.CalnoTixMenus;

/**
 * The example menu registered as calnotix:example_menu: it has no slots.
 */
public class ExampleMenu extends AbstractContainerMenu {
    public ExampleMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        // The player inventory and extraData go unused; only the container id and the registered
        // type reach the base menu.
        super(CalnoTixMenus.EXAMPLE_MENU.get(), containerId);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots there is nothing to move, so every shift-click ends at once with the empty
        // stack.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
