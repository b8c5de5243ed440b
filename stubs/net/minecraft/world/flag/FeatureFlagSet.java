// Stand-in for Minecraft 1.20.1's net.minecraft.world.flag.FeatureFlagSet (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
}
