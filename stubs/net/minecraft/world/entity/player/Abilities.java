// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Abilities (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean mayfly;
    public boolean instabuild;
}
