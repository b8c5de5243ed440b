// Stand-in for the Vulkan renderer core's net.calnotix.render.chunk.WorldRenderer (not rebuilt): only what CalnoTix calls.
// Sections are only tracked as resident or dirty; nothing is built or drawn.
package net.calnotix.render.chunk;

import net.calnotix.render.chunk.build.task.TaskDispatcher;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.List;

import net.calnotix.compat.create.CreateKineticBatchRenderer;
import net.calnotix.dev.PerformanceChunks;
import net.calnotix.dev.Phase4Chunks;
import net.calnotix.render.invalidation.ExternalVisualInvalidationService;
import net.calnotix.internal.terrain.TerrainSurfaceManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class WorldRenderer {
    private static WorldRenderer instance;
    private static ClientLevel level;

    private final LongSet residentSections = new LongOpenHashSet();
    private final LongSet dirtySections = new LongOpenHashSet();
    private boolean allDirty;
    private final SectionGrid sectionGrid = new SectionGrid(this);
    private final TaskDispatcher taskDispatcher = new TaskDispatcher();

    private WorldRenderer() {
    }

    public static WorldRenderer init() {
        instance = new WorldRenderer();
        return instance;
    }

    public static WorldRenderer getInstance() {
        return instance;
    }

    public static ClientLevel getLevel() {
        return level;
    }

    /**
     * The level renderer's level changed: sections of the old level are gone.
     */
    public void setLevel(ClientLevel newLevel) {
        level = newLevel;
        this.residentSections.clear();
        this.dirtySections.clear();
        this.allDirty = false;
        ExternalVisualInvalidationService.onWorldChanged(newLevel);
        TerrainSurfaceManager.INSTANCE.resetWorld();
    }

    /**
     * Start of the level renderer's frame: the sections left dirty are rebuilt, then queued
     * invalidations mark new ones.
     */
    public void setupRenderer() {
        rebuildDirtySections();
        ExternalVisualInvalidationService.drain(this);
    }

    /**
     * The stand-in's section build: each section left dirty by the last frame reads its 4096 block
     * states and hands them to the terrain surface feed, as a built section does in the core, and
     * reports the build to the chunk probes. No mesh is made, so the build has no layers.
     */
    private void rebuildDirtySections() {
        if (level == null) {
            return;
        }
        String dimension = level.dimension().location().toString();
        for (long key : this.allDirty ? this.residentSections : this.dirtySections) {
            long start = System.nanoTime();
            int x = (int) (key >> 38);
            int y = (int) (key << 26 >> 52);
            int z = (int) (key << 38 >> 38);
            Phase4Chunks.begin(x << 4, y << 4, z << 4, false);
            int[] states = new int[4096];
            for (int i = 0; i < states.length; i++) {
                BlockState state = level.getBlockState(new BlockPos((x << 4) + (i & 15), (y << 4) + (i >> 8), (z << 4) + (i >> 4 & 15)));
                int id = Block.getId(state);
                Phase4Chunks.blockState(id);
                states[i] = state.isAir() ? -1 : id;
            }
            TerrainSurfaceManager.INSTANCE.captureSection(dimension, x, y, z, (bx, by, bz) -> states[by << 8 | bz << 4 | bx]);
            Phase4Chunks.end();
            PerformanceChunks.record("rebuild", false, start, List.of());
        }
        this.dirtySections.clear();
        this.allDirty = false;
    }

    /**
     * The level renderer's block-entity pass: the host's block-entity renderers run in between, and
     * the Create kinetic instances they queue are drawn once after them.
     */
    public void renderBlockEntities(Runnable blockEntityRenderers) {
        CreateKineticBatchRenderer.beginFrame(System.identityHashCode(Minecraft.getInstance().level));
        blockEntityRenderers.run();
        CreateKineticBatchRenderer.flush();
    }

    public void allChanged() {
        this.allDirty = true;
    }

    public boolean setSectionDirtyIfResident(int x, int y, int z, boolean playerChanged) {
        long key = key(x, y, z);
        if (!this.residentSections.contains(key)) {
            return false;
        }
        this.dirtySections.add(key);
        return true;
    }

    /** A section whose mesh the renderer holds (the host's chunk loading decides this). */
    public void setSectionResident(int x, int y, int z) {
        this.residentSections.add(key(x, y, z));
    }

    public boolean isSectionDirty(int x, int y, int z) {
        return this.allDirty || this.dirtySections.contains(key(x, y, z));
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) y & 0xFFFL) << 26 | ((long) z & 0x3FFFFFFL);
    }

    /** Null while there is no level. */
    public SectionGrid getSectionGrid() {
        return level == null ? null : this.sectionGrid;
    }

    public TaskDispatcher getTaskDispatcher() {
        return this.taskDispatcher;
    }

    boolean isSectionResident(int x, int y, int z) {
        return this.residentSections.contains(key(x, y, z));
    }
}
