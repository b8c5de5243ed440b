// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FluidState (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.material;

public class FluidState {
    /**
     * The state of no fluid (Fluids.EMPTY in the host).
     */
    public static final FluidState EMPTY = new FluidState();

    private Fluid type;

    public Fluid getType() {
        return this.type;
    }
}
