// Stand-in for the Vulkan renderer core's net.calnotix.render.chunk.RenderSection (not rebuilt): only what CalnoTix calls.
// One 16x16x16 section of the render grid; plain: never built, so never compiled.
package net.calnotix.render.chunk;

import net.calnotix.render.chunk.buffer.DrawBuffers;
import net.calnotix.render.chunk.build.CompiledSection;
import net.calnotix.render.vertex.TerrainRenderType;

/**
 * A section at fixed block offsets that is never built: buildGeneration stays 0, so isCompiled is
 * false, visibility and directions read 0, it is always empty, and draw parameters are unset.
 */
public class RenderSection {
    public byte adjDirs;
    public byte sourceDirs;
    public byte mainDir;
    public byte steps;
    public byte directionChanges;
    public int inAreaIndex;
    private final int xOffset;
    private final int yOffset;
    private final int zOffset;
    private final CompiledSection compiledSection = new CompiledSection();
    private ChunkArea chunkArea;
    private long buildGeneration;
    private boolean dirty = true;

    public RenderSection(int xOffset, int yOffset, int zOffset) {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.zOffset = zOffset;
    }

    public int xOffset() {
        return xOffset;
    }

    public int yOffset() {
        return yOffset;
    }

    public int zOffset() {
        return zOffset;
    }

    public long buildGeneration() {
        return buildGeneration;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean containsBlockEntities() {
        return !compiledSection.getBlockEntities().isEmpty();
    }

    public CompiledSection getCompiledSection() {
        return compiledSection;
    }

    public ChunkArea getChunkArea() {
        return chunkArea;
    }

    public long getVisibility() {
        return 0L;
    }

    public byte getVisibilityDirs() {
        return 0;
    }

    public byte getDirections() {
        return 0;
    }

    public boolean isCompiled() {
        return buildGeneration > 0;
    }

    public boolean isCompletelyEmpty() {
        return true;
    }

    public DrawBuffers.DrawParameters getDrawParameters(TerrainRenderType layer, int facing) {
        return new DrawBuffers.DrawParameters();
    }
}
