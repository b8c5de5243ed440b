package net.calnotix.interfaces.biome;

/**
 * Duck interface mixed into BiomeManager: the hashed seed used for biome zoom.
 */
public interface BiomeManagerExtended {

    long getBiomeZoomSeed();
}
