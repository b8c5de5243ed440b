// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.WorldOptions (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    public static final WorldOptions DEMO_OPTIONS = new WorldOptions("North Carolina".hashCode());
    private final long seed;

    public WorldOptions(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return this.seed;
    }
}
