// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Rotation (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.block;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90
}
