/*
 * Holds one FluidRenderHandler per Fluid in a single shared instance, keyed by object identity
 * rather than equals, and reports whether a block's default state does not occlude.
 */
package net.calnotix.compat.frapi.api.client.render.fluid.v1;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public final class FluidRenderHandlerRegistry {
    public static final FluidRenderHandlerRegistry INSTANCE = new FluidRenderHandlerRegistry();
    private final Map<Fluid, FluidRenderHandler> handlers = new IdentityHashMap<>();

    private FluidRenderHandlerRegistry() { }

    public FluidRenderHandler get(Fluid fluid) { return handlers.get(fluid); }
    /**
     * Registering the same fluid again replaces its earlier handler; get returns null for a fluid
     * that was never registered.
     */
    public void register(Fluid fluid, FluidRenderHandler handler) { handlers.put(fluid, handler); }

    public boolean isBlockTransparent(Block block) {
        return !block.defaultBlockState().canOcclude();
    }
}
