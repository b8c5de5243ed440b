package net.calnotix.registry;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.calnotix.inventory.ExampleMenu;

public final class CalnoTixMenus {
    /**
     * Entries join the menu registry under the calnotix namespace only once REGISTRY is attached
     * to an event bus.
     */
    public static final DeferredRegister<MenuType<?>> REGISTRY =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "calnotix");

    /**
     * IForgeMenuType.create builds menus whose constructor also receives extra client data.
     */
    public static final RegistryObject<MenuType<ExampleMenu>> EXAMPLE_MENU =
            REGISTRY.register("example_menu", () -> IForgeMenuType.create(ExampleMenu::new));

    private CalnoTixMenus() { }
}
