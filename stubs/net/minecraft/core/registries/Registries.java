// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.Registries (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class Registries {

    public static final ResourceKey<net.minecraft.core.Registry<net.minecraft.world.level.block.Block>> BLOCK = ResourceKey.createRegistryKey(new ResourceLocation("block"));
    public static final ResourceKey<net.minecraft.core.Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(new ResourceLocation("dimension"));
}
