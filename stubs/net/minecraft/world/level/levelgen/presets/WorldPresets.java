// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.presets.WorldPresets (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPresets {

    public static WorldDimensions createNormalWorldDimensions(RegistryAccess registryAccess) {
        return new WorldDimensions();
    }
}
