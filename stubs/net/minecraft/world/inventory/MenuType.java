// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.MenuType (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/**
 * Create calls the stored factory; unlike the game's class, it needs no feature flags.
 */
public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(ChestMenu::threeRows);

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
