// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    ResourceLocation getKey(T value);

    /** The entry of that name; null when there is none (a defaulted registry answers its default). */
    default T get(ResourceLocation name) {
        return null;
    }
}
