// Stand-in for Forge 47's IForgeRegistry (the loader, not rebuilt): only what CalnoTix uses.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    void register(ResourceLocation key, V value);

    V getValue(ResourceLocation key);
}
