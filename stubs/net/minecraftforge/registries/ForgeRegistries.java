// Stand-in for Forge 47's ForgeRegistries (the loader, not rebuilt): only what CalnoTix uses.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;

/**
 * A plain map of menu types, never frozen and without numeric ids, unlike Forge's registry.
 */
public class ForgeRegistries {
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new IForgeRegistry<>() {
        private final Map<ResourceLocation, MenuType<?>> entries = new HashMap<>();

        @Override
        public void register(ResourceLocation key, MenuType<?> value) {
            entries.put(key, value);
        }

        @Override
        public MenuType<?> getValue(ResourceLocation key) {
            return entries.get(key);
        }
    };
}
