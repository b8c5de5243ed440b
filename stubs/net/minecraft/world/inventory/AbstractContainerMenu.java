// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.AbstractContainerMenu (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void broadcastChanges() {
    }

    /** The host moves the stacks of a click; nothing moves here. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
    }

    /** Packs the quick-craft stage into the low two bits and the drag type above them. */
    public static int getQuickcraftMask(int stage, int type) {
        return stage & 3 | (type & 3) << 2;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);
}
