// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderType (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer;

import java.util.List;

public class RenderType {
    /**
     * Empty in this stub; in Minecraft it applies the type's render state, which clearRenderState
     * undoes.
     */
    public void setupRenderState() {
    }

    public void clearRenderState() {
    }

    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped");
    private static final RenderType CUTOUT = new RenderType("cutout");
    private static final RenderType TRANSLUCENT = new RenderType("translucent");
    private static final RenderType TRIPWIRE = new RenderType("tripwire");

    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType tripwire() {
        return TRIPWIRE;
    }

    public static List<RenderType> chunkBufferLayers() {
        return List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE);
    }

    @Override
    public String toString() {
        return "RenderType[" + this.name + "]";
    }
}
