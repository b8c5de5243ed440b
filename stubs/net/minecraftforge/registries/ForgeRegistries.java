// Stand-in for Forge 47's ForgeRegistries (the loader, not rebuilt): only what CalnoTix uses.
package net.minecraftforge.registries;

import net.minecraft.world.inventory.MenuType;

public class ForgeRegistries {
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new IForgeRegistry<>() { };
}
