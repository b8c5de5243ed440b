// Stand-in for the Vulkan renderer core's net.calnotix.render.chunk.SectionGrid (not rebuilt): only what CalnoTix calls.
// The sections around the camera, made on first lookup.
package net.calnotix.render.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public class SectionGrid {
    private final WorldRenderer worldRenderer;
    private final Long2ObjectMap<RenderSection> sections = new Long2ObjectOpenHashMap<>();

    SectionGrid(WorldRenderer worldRenderer) {
        this.worldRenderer = worldRenderer;
    }

    /** The grid slot holding that block; the real grid wraps, so it may belong to another section. */
    public RenderSection getSectionAtBlockPos(BlockPos pos) {
        return section(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    /** That exact section, or null unless the renderer holds it. */
    public RenderSection getSectionIfResident(int x, int y, int z) {
        return worldRenderer.isSectionResident(x, y, z) ? section(x, y, z) : null;
    }

    private RenderSection section(int x, int y, int z) {
        return sections.computeIfAbsent(SectionPos.asLong(x, y, z), key -> new RenderSection(x << 4, y << 4, z << 4));
    }
}
