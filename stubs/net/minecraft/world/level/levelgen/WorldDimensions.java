// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.WorldDimensions (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.levelgen;

public record WorldDimensions() {
}
