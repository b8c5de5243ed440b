// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.BiomeManager (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.biome;

public class BiomeManager {
    private final long biomeZoomSeed;

    public BiomeManager(long biomeZoomSeed) {
        this.biomeZoomSeed = biomeZoomSeed;
    }
}
