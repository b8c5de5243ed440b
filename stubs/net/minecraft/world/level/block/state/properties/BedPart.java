// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.BedPart (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD,
    FOOT
}
