// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluid (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.material;

public abstract class Fluid {
}
