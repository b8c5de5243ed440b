/*
 * Builds a fixed test pool in the integrated server world around an anchor taken from a camera
 * position, changes its blocks as named steps arrive, and logs how nearby water and translucent
 * sections are uploaded, bound, sorted and drawn. System properties read once at class load choose
 * the mode. prepare must run first because it sets the shared anchor that the other methods read:
 * the logging hooks return early while it is null, but the offset helpers and capture do not. The
 * current step name is also shared; the hook log lines carry it, and changing it clears the
 * de-duplication sets so records are logged again. Block edits are submitted to the server thread
 * and joined, so the caller waits until they are applied.
 */
package net.calnotix.dev;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.calnotix.Initializer;
import net.calnotix.render.PipelineManager;
import net.calnotix.render.chunk.ChunkArea;
import net.calnotix.render.chunk.RenderSection;
import net.calnotix.render.chunk.SectionGrid;
import net.calnotix.render.chunk.WorldRenderer;
import net.calnotix.render.chunk.buffer.AreaBuffer;
import net.calnotix.render.chunk.buffer.DrawBuffers;
import net.calnotix.render.chunk.build.UploadBuffer;
import net.calnotix.render.vertex.TerrainRenderType;
import net.calnotix.vulkan.Renderer;

/**
 * Deterministic ice-above-water fixture, applied on the integrated server world.
 */
public final class IceWaterProbe {
    /**
     * The modes nest: userlike implies border, border implies ACTIVE, and all three need
     * calnotix.devMode.
     */
    private static final String KIND = System.getProperty("calnotix.dev.debugCameraSequenceKind", "");
    /**
     * The most specific mode; when true, BORDER and ACTIVE are also true because each of them ORs
     * in the one above.
     */
    public static final boolean USERLIKE = Boolean.getBoolean("calnotix.devMode")
            && "water_surface_ice_userlike".equals(KIND);
    public static final boolean BORDER = Boolean.getBoolean("calnotix.devMode")
            && ("water_surface_ice_border".equals(KIND) || USERLIKE);
    public static final boolean ACTIVE = Boolean.getBoolean("calnotix.devMode")
            && ("water_surface_ice".equals(KIND) || BORDER);
    /**
     * Pretty-printing Gson used both to write the capture file and to turn draw parameters into
     * JSON trees by reflection.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keys already logged by binding; cleared on each step change, so each binding is logged once
     * per step.
     */
    private static final Set<String> BINDINGS = new HashSet<>();
    /**
     * Keys for the per-section vertex dump in upload. Unlike the other sets it is never cleared,
     * because its key already includes the step name.
     */
    private static final Set<String> VERTEX_AUDITS = new HashSet<>();
    /**
     * Cleared both on step change and whenever the frame serial changes, so submission logs each
     * key at most once per frame.
     */
    private static final Set<String> SUBMISSION_AUDITS = new HashSet<>();
    /**
     * Cleared on step change; its keys include the camera position, so each new camera position is
     * logged again.
     */
    private static final Set<String> AREA_AUDITS = new HashSet<>();
    private static final boolean DEBUG_CHUNK_PARITY =
            Boolean.parseBoolean(System.getProperty("calnotix.devIceChunkParity", "false"));
    /**
     * Anchor block of the fixture; null until prepare runs.
     */
    private static BlockPos ice;
    private static String step = "initial";
    /**
     * Long.MIN_VALUE acts as a 'no frame yet' marker, so the first submission after a step change
     * always starts a fresh frame set.
     */
    private static long submissionFrame = Long.MIN_VALUE;
    /**
     * Tracks the state of the debug renderer's chunk-border toggle, which can only be flipped and
     * not set; it assumes borders start off.
     */
    private static boolean chunkBordersOn;

    public static void prepare(double x, double y, double z) {
        // Refuses to run unless the directory in calnotix.devWorldSnapshot holds level.dat. The
        // default path "missing" fails this check.
        if (!Files.isRegularFile(Path.of(System.getProperty("calnotix.devWorldSnapshot", "missing"), "level.dat"))) {
            // Thrown before any world edit or anchor assignment, so a failed call leaves ice null.
            throw new IllegalStateException("Ice fixture requires world snapshot");
        }
        // Snaps X and Z to the middle of a 128-block cell and raises Y by 32. For example x=-10.3
        // floors to -11, floorDiv(-11,128) is -1, giving -128+64=-64; y=70.9 gives 102. The anchor
        // X is therefore always a multiple of 16, which puts it on a chunk boundary.
        ice = new BlockPos(
                Math.floorDiv((int)Math.floor(x), 128) * 128 + 64,
                (int)Math.floor(y) + 32,
                Math.floorDiv((int)Math.floor(z), 128) * 128 + 64);
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        // The edits run on the server thread, and join blocks this thread until they are done, so
        // the fixture exists when prepare returns.
        server.submit(() -> {
            ServerLevel world = server.overworld();
            // Turns off random ticks and the daylight cycle so the world cannot freeze water or
            // melt ice by itself while the fixture is observed.
            world.getGameRules().getRule(GameRules.RULE_RANDOMTICKING).set(0, server);
            world.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
            world.setDayTime(6000L);
            int naturalFrozenBefore = 0;
            // Counts ice that is already present in a 257x257 square at the anchor level before
            // anything is changed, for the log below.
            for (int dx = -128; dx <= 128; dx++) {
                for (int dz = -128; dz <= 128; dz++) {
                    if (world.getBlockState(ice.offset(dx, 0, dz)).is(Blocks.ICE)) naturalFrozenBefore++;
                }
            }
            // Builds a 160x160 pool from dx,dz = -80 to 79 on a stone floor, with 8 blocks of air
            // above. Because the loop stops before 80, the abs(...)==80 test only matches the -80
            // edge, and the ==79 tests give the opposite edge, so all four sides are a stone rim
            // around water. Flag 2 (Block.UPDATE_CLIENTS) sends the change to clients without the
            // neighbour updates that UPDATE_ALL adds.
            for (int dx = -80; dx < 80; dx++) {
                for (int dz = -80; dz < 80; dz++) {
                    BlockPos pos = ice.offset(dx, 0, dz);
                    world.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 2);
                    world.setBlock(
                            pos,
                            Math.abs(dx) == 80
                                    || Math.abs(dz) == 80
                                    || dx == 79
                                    || dz == 79
                                    ? Blocks.STONE.defaultBlockState()
                                    : Blocks.WATER.defaultBlockState(),
                            2);
                    for (int dy = 1; dy <= 8; dy++) {
                        world.setBlock(pos.above(dy), Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
            if (USERLIKE) {
                // 64x64 ice surface with water below it.
                for (int dx = -32; dx < 32; dx++) {
                    for (int dz = -32; dz < 32; dz++) {
                        BlockPos pos = ice.offset(dx, 0, dz);
                        // The block below is set to water, replacing the stone floor laid above,
                        // so the ice sits on water.
                        world.setBlock(pos.below(), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                        world.setBlock(pos, Blocks.ICE.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
                // Because the anchor X and Z are 64 mod 128, the span -32..31 is chunk-aligned and
                // covers exactly four chunks. With an anchor X of -64 it covers x -96..-33, which
                // is chunks -6..-3.
                Initializer.LOGGER.info(
                        "ICE_USERLIKE_FIXTURE surface=64x64 x={}..{} z={}..{} xChunks={} zChunks={} waterBelow=true naturalFrozenBefore={}",
                        ice.getX() - 32,
                        ice.getX() + 31,
                        ice.getZ() - 32,
                        ice.getZ() + 31,
                        (ice.getX() - 32 >> 4) + ".." + (ice.getX() + 31 >> 4),
                        (ice.getZ() - 32 >> 4) + ".." + (ice.getZ() + 31 >> 4),
                        naturalFrozenBefore);
            }
            // Four ice patches sit at the anchor level, placed against the chunk boundary at the
            // anchor X. With an anchor X of 64, A covers x 52..59 inside chunk 3, B covers 60..67
            // across chunks 3..4, C covers 49..80 across chunks 3..5, and D covers 62..65, split
            // evenly between chunks 3 and 4.
            if (BORDER) {
                for (int dx = -12; dx <= -5; dx++) {
                    for (int dz = -24; dz <= -21; dz++) {
                        world.setBlock(ice.offset(dx, 0, dz), Blocks.ICE.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
                for (int dx = -4; dx <= 3; dx++) {
                    for (int dz = -8; dz <= -5; dz++) {
                        world.setBlock(ice.offset(dx, 0, dz), Blocks.ICE.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
                for (int dx = -15; dx <= 16; dx++) {
                    for (int dz = 8; dz <= 11; dz++) {
                        world.setBlock(ice.offset(dx, 0, dz), Blocks.ICE.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
                for (int dx = -2; dx <= 1; dx++) {
                    for (int dz = 20; dz <= 23; dz++) {
                        world.setBlock(ice.offset(dx, 0, dz), Blocks.ICE.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
                // Counts ice within ±80 at the anchor level that lies outside the four patch
                // rectangles; the rectangle tests must match the loops above.
                int naturalFrozen = 0;
                for (int dx = -80; dx <= 80; dx++) {
                    for (int dz = -80; dz <= 80; dz++) {
                        if (!world.getBlockState(ice.offset(dx, 0, dz)).is(Blocks.ICE)) continue;
                        boolean authored = (dx >= -15 && dx <= 16 && dz >= 8 && dz <= 11)
                                || (dx >= -12 && dx <= -5 && dz >= -24 && dz <= -21)
                                || (dx >= -4 && dx <= 3 && dz >= -8 && dz <= -5)
                                || (dx >= -2 && dx <= 1 && dz >= 20 && dz <= 23);
                        if (!authored) naturalFrozen++;
                    }
                }
                // anchorX and boundaryX are logged as the same value because the anchor X is
                // always a multiple of 16.
                Initializer.LOGGER.info(
                        "ICE_FIXTURE_CASES anchorX={} boundaryX={} A=8x4@(-12,-24) sameChunk={} B=8x4@(-4,-8) crossingOne={} C=32x4@(-15,8) crossingTwo={} D=4x4@(-2,20) straddle={} naturalFrozen={}",
                        ice.getX(),
                        ice.getX(),
                        ice.getX() - 12 >> 4,
                        (ice.getX() - 4 >> 4) + ".." + (ice.getX() + 3 >> 4),
                        (ice.getX() - 15 >> 4) + ".." + (ice.getX() + 16 >> 4),
                        (ice.getX() - 2 >> 4) + ".." + (ice.getX() + 1 >> 4),
                        naturalFrozen);
            }
            // initiallyIce is the patch total in border mode: 8x4 + 8x4 + 32x4 + 4x4 = 32 + 32 +
            // 128 + 16 = 208.
            Initializer.LOGGER.info(
                    "ICE_FIXTURE center={} iceChunk={},{} areaWidth=160 initiallyIce={} mode={} parityDiagnostic={}",
                    ice,
                    ice.getX() >> 4,
                    ice.getZ() >> 4,
                    BORDER ? 208 : 0,
                    KIND,
                    DEBUG_CHUNK_PARITY);
        }).join();
    }

    /**
     * Returns the shift that moves a coordinate from base to the centre of the anchor block in X;
     * the Z helper does the same, and the Y helper targets the anchor's lower face.
     */
    public static double xOffset(double base) {
        return ice.getX() + 0.5 - base;
    }

    public static double yOffset(double base) {
        return ice.getY() - base;
    }

    public static double zOffset(double base) {
        return ice.getZ() + 0.5 - base;
    }

    public static double userLikeXOffset(double base) {
        return ice.getX() + 0.5 - base;
    }

    /**
     * The userlike viewpoint is 96 blocks above the anchor and 96 blocks toward negative Z, over
     * the middle of the anchor's X.
     */
    public static double userLikeYOffset(double base) {
        return ice.getY() + 96.0 - base;
    }

    public static double userLikeZOffset(double base) {
        return ice.getZ() - 96.0 - base;
    }

    /**
     * Moves base onto a point inside the named patch; for example case C gives the anchor X plus
     * 0.5, inside its x span of -15..16.
     */
    public static double caseXOffset(String name, double base) {
        return caseWorldX(name) - base;
    }

    public static double caseZOffset(String name, double base) {
        // The case viewpoint stands 45 blocks toward negative Z of a point inside the patch.
        return caseWorldZ(name) - 45.0 - base;
    }

    /** Enabled only in border mode with calnotix.devIceChunkParity. */
    public static boolean debugChunkParity(BlockPos statePos) {
        // A null position turns the tint off, so callers need no separate null check before
        // diagnosticChunkColor.
        return BORDER && DEBUG_CHUNK_PARITY && statePos != null;
    }

    /** Red or green diagnostic tint chosen by chunk parity. */
    public static int diagnosticChunkColor(BlockPos statePos) {
        // Shifts bind more tightly than XOR, so this is (chunkX ^ chunkZ) & 1. Chunk (3,4) gives
        // 3^4=7, parity 1 and the second colour; neighbouring chunks along either axis always
        // differ.
        int parity = (statePos.getX() >> 4 ^ statePos.getZ() >> 4) & 1;
        return parity == 0 ? 0xFFFF3030 : 0xFF30FF30;
    }

    /**
     * Each case gives a point inside its patch, for example A at the anchor X -7.5, within its
     * blocks -12..-5. Names with no matching case fall back to the anchor block centre.
     */
    private static double caseWorldX(String name) {
        return switch (caseName(name)) {
            case "A" -> ice.getX() - 7.5;
            case "B" -> ice.getX() - 0.5;
            case "C" -> ice.getX() + 0.5;
            case "D" -> ice.getX() - 0.5;
            default -> ice.getX() + 0.5;
        };
    }

    private static double caseWorldZ(String name) {
        return switch (caseName(name)) {
            case "A" -> ice.getZ() - 22.5;
            case "B" -> ice.getZ() - 6.5;
            case "C" -> ice.getZ() + 9.5;
            case "D" -> ice.getZ() + 21.5;
            default -> ice.getZ() + 0.5;
        };
    }

    /**
     * Matches by prefix, so step names such as ice_case_a followed by a suffix select patch A; any
     * other name gives the empty case.
     */
    private static String caseName(String name) {
        if (name.startsWith("ice_case_a")) return "A";
        if (name.startsWith("ice_case_b")) return "B";
        if (name.startsWith("ice_case_c")) return "C";
        if (name.startsWith("ice_case_d")) return "D";
        return "";
    }

    /**
     * Returns the first block X of the named patch, matching the rectangles placed in prepare. The
     * empty case collapses to the anchor X, and caseMaxX below gives the last block X in the same
     * way.
     */
    private static int caseMinX(String name) {
        return switch (caseName(name)) {
            case "A" -> ice.getX() - 12;
            case "B" -> ice.getX() - 4;
            case "C" -> ice.getX() - 15;
            case "D" -> ice.getX() - 2;
            default -> ice.getX();
        };
    }

    private static int caseMaxX(String name) {
        return switch (caseName(name)) {
            case "A" -> ice.getX() - 5;
            case "B" -> ice.getX() + 3;
            case "C" -> ice.getX() + 16;
            case "D" -> ice.getX() + 1;
            default -> ice.getX();
        };
    }

    /**
     * The toggle is flipped only when the tracked state differs from the wanted one; the state is
     * logged on every call, even when nothing changes.
     */
    private static void setChunkBorders(boolean desired) {
        if (chunkBordersOn != desired) {
            Minecraft.getInstance().debugRenderer.switchRenderChunkborder();
            chunkBordersOn = desired;
        }
        Initializer.LOGGER.info("ICE_CHUNK_BORDER_DIAGNOSTIC step={} enabled={}", step, chunkBordersOn);
    }

    public static void step(String name) {
        // Calling again with the current step does nothing, so de-duplication keeps working across
        // repeated calls.
        if (name.equals(step)) return;
        step = name;
        // Reset the per-step de-duplication so records are logged again for the new step.
        BINDINGS.clear();
        SUBMISSION_AUDITS.clear();
        AREA_AUDITS.clear();
        submissionFrame = Long.MIN_VALUE;
        // Border mode only toggles chunk borders and logs the patch for this step; it returns
        // before any block is edited.
        if (BORDER) {
            // Userlike steps switch borders on when the name contains _borders_on anywhere; other
            // border steps only when it ends in _on.
            boolean on = USERLIKE ? name.contains("_borders_on") : name.endsWith("_on");
            setChunkBorders(on);
            if (USERLIKE) {
                // The shader toggle is not performed; it is only logged as ignored.
                Minecraft.getInstance();
                Initializer.LOGGER.info(
                        "ICE_USERLIKE_SHADER_TOGGLE ignored=builtin_shader_loader_removed");
            }
            Initializer.LOGGER.info(
                    "ICE_BORDER_STEP step={} case={} patch={}..{} chunkRange={}..{} bordersOn={}",
                    name,
                    caseName(name),
                    caseMinX(name),
                    caseMaxX(name),
                    caseMinX(name) >> 4,
                    caseMaxX(name) >> 4,
                    chunkBordersOn);
            return;
        }
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        // Outside border mode only these four steps change the world; any other name changes the
        // step and clears the sets but edits nothing.
        if (!name.equals("ice_0")
                && !name.equals("ice_close")
                && !name.equals("removed_overview")
                && !name.equals("removed_close")) return;
        server.submit(() -> {
            boolean placeIce = name.equals("ice_0") || name.equals("ice_close");
            // With calnotix.devIceAir, the eight neighbours become air so the ice block stands
            // alone. The centre is skipped because it is set just below.
            if (placeIce && Boolean.getBoolean("calnotix.devIceAir")) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        server.overworld().setBlock(ice.offset(dx, 0, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
            // The anchor block becomes ice for ice_0 and ice_close and water for the removed_
            // steps, which undoes the placement. The logged state is read back after the write.
            server.overworld().setBlock(ice,
                    placeIce ? Blocks.ICE.defaultBlockState() : Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            Initializer.LOGGER.info("ICE_CHANGE step={} pos={} state={}", name, ice,
                    server.overworld().getBlockState(ice));
        }).join();
    }

    public static void binding(DrawBuffers buffers, TerrainRenderType layer, long id, String kind) {
        // Only the water and translucent layers are tracked; other layers return before any key is
        // built.
        if (layer != TerrainRenderType.WATER && layer != TerrainRenderType.TRANSLUCENT) return;
        String key = System.identityHashCode(buffers) + ":" + layer + ":" + id + ":" + kind;
        if (BINDINGS.add(key)) {
            Initializer.LOGGER.info("ICE_BIND step={} areaIdentity={} layer={} boundIndexBuffer={} kind={}",
                    step, System.identityHashCode(buffers), layer, id, kind);
        }
    }

    /** Logs water and translucent draw submissions of sections near the fixture. */
    public static void submission(
            RenderSection section, TerrainRenderType layer, int order, boolean reverseOrder,
            int sectionMask, DrawBuffers.DrawParameters params, AreaBuffer vertexBuffer, AreaBuffer indexBuffer, String path) {
        // Keeps only sections at the anchor's section height (for example anchor Y 102 gives 96),
        // within 80 blocks in Z of the anchor's chunk start, and in an X window of 32 blocks
        // behind to 16 ahead of the anchor, widened to ±64 in userlike mode.
        if (!BORDER || ice == null
                || (layer != TerrainRenderType.WATER && layer != TerrainRenderType.TRANSLUCENT)
                || section.yOffset() != ice.getY() >> 4 << 4
                || Math.abs(section.zOffset() - (ice.getZ() >> 4 << 4)) > 80
                || section.xOffset() < ice.getX() - (USERLIKE ? 64 : 32)
                || section.xOffset() > ice.getX() + (USERLIKE ? 64 : 16)) return;
        long frame = Renderer.getInstance().getFrameSerial();
        // A new frame serial clears the set, so the same section is logged again on every frame in
        // which it is drawn.
        if (frame != submissionFrame) {
            submissionFrame = frame;
            SUBMISSION_AUDITS.clear();
        }
        String key = frame + ":" + path + ":" + layer + ":" + section.xOffset() + ":" + section.zOffset();
        // One record per frame, path, layer and section.
        if (!SUBMISSION_AUDITS.add(key)) return;
        ChunkArea area = section.getChunkArea();
        String visibility = String.format(Locale.ROOT, "%016x", section.getVisibility());
        // Byte offsets are derived from the draw parameters: the vertex offset times the vertex
        // size, and the first index times Short.BYTES because indices are 16-bit. For example a
        // first index of 300 gives an index offset of 600 bytes. Negative offsets are logged as
        // -1.
        Initializer.LOGGER.info(
                "ICE_SUBMISSION step={} frame={} path={} order={} reverse={} section={},{},{} chunk={},{}, "
                        + "sectionGeneration={} renderRegion={} area={} areaOrigin={} areaIdentity={} inAreaIndex={} "
                        + "layer={} sectionMask=0x{} faceVisibilityMask=0x{} visibilityDirs=0x{} neighborOcclusion=0x{} "
                        + "directions=0x{} sourceDirs=0x{} mainDir={} steps={} directionChanges={} adjDirs=0x{} "
                        + "vertexBuffer={} vboOffsetBytes={} indexBuffer={} indexCount={} firstIndex={} indexOffsetBytes={} "
                        + "vertexOffset={} baseVertex={} baseInstance={} effectiveFirstIndex={}",
                step,
                frame,
                path,
                order,
                reverseOrder,
                section.xOffset() >> 4,
                section.yOffset() >> 4,
                section.zOffset() >> 4,
                section.xOffset() >> 4,
                section.zOffset() >> 4,
                System.identityHashCode(section.getCompiledSection()),
                area == null ? "null" : area.getPosition(),
                area == null ? -1 : area.index,
                area == null ? "null" : area.getPosition(),
                area == null ? 0 : System.identityHashCode(area.getDrawBuffers()),
                section.inAreaIndex,
                layer,
                String.format(Locale.ROOT, "%02x", sectionMask & 0xFF),
                visibility,
                String.format(Locale.ROOT, "%02x", section.getVisibilityDirs() & 0xFF),
                String.format(Locale.ROOT, "%02x", section.adjDirs & 0xFF),
                String.format(Locale.ROOT, "%02x", section.getDirections() & 0xFF),
                String.format(Locale.ROOT, "%02x", section.sourceDirs & 0xFF),
                section.mainDir & 0xFF,
                section.steps & 0xFF,
                section.directionChanges & 0xFF,
                section.adjDirs & 0xFF,
                vertexBuffer == null ? 0L : vertexBuffer.getId(),
                params.getVertexOffset() < 0
                    ? -1 : params.getVertexOffset() * PipelineManager.terrainVertexFormat.getVertexSize(),
                indexBuffer == null ? 0L : indexBuffer.getId(),
                params.getIndexCount(),
                params.getFirstIndex(),
                params.getFirstIndex() < 0 ? -1 : params.getFirstIndex() * Short.BYTES,
                params.getVertexOffset(),
                params.getVertexOffset(),
                params.getBaseInstance(),
                params.getFirstIndex() < 0 ? 0 : params.getFirstIndex());
    }

    /**
     * x, y and z are relative to the section origin; adding the section offsets back gives the
     * absolute camera position. The X test here measures from the anchor itself, not from its
     * chunk start.
     */
    public static void sortOrigin(RenderSection section, float x, float y, float z) {
        if (!BORDER || ice == null || Math.abs(section.xOffset() - ice.getX()) > (USERLIKE ? 64 : 32)
                || Math.abs(section.zOffset() - ice.getZ()) > 80
                || section.yOffset() != ice.getY() >> 4 << 4) return;
        Initializer.LOGGER.info(
                "ICE_SORT_ORIGIN step={} section={},{},{} cameraAbsolute=({},{},{}) cameraRelative=({},{},{})",
                step,
                section.xOffset() >> 4,
                section.yOffset() >> 4,
                section.zOffset() >> 4,
                x + section.xOffset(),
                y + section.yOffset(),
                z + section.zOffset(),
                x,
                y,
                z);
    }

    /** Logs the area-buffer origin and its camera-relative push, once per distinct layer, origin and camera. */
    public static void areaOrigin(DrawBuffers buffers, TerrainRenderType layer, double camX, double camY, double camZ) {
        if (!BORDER || ice == null || buffers == null) return;
        // The key includes the raw camera doubles, so every change in camera position makes a new
        // record until the next step clears the set.
        String key = layer + ":" + buffers.getPositionForProbe() + ":" + camX + ":" + camY + ":" + camZ;
        if (!AREA_AUDITS.add(key)) return;
        // The push is the area origin plus DrawBuffers.POS_OFFSET minus the camera, computed
        // separately on each axis.
        Initializer.LOGGER.info(
                "ICE_AREA_PUSH step={} layer={} areaOrigin={} cameraAbsolute=({},{},{}) cameraRelativePush=({},{},{})",
                step,
                layer,
                buffers.getPositionForProbe(),
                camX,
                camY,
                camZ,
                buffers.getPositionForProbe().x() + DrawBuffers.POS_OFFSET - camX,
                buffers.getPositionForProbe().y() + DrawBuffers.POS_OFFSET - camY,
                buffers.getPositionForProbe().z() + DrawBuffers.POS_OFFSET - camZ);
    }

    /**
     * Unlike the other hooks this does not check BORDER; once prepare has set the anchor it runs
     * in every mode for water and translucent sections within 80 blocks of the anchor.
     */
    public static void upload(RenderSection section, UploadBuffer buffer, TerrainRenderType layer) {
        if (ice == null || (layer != TerrainRenderType.WATER && layer != TerrainRenderType.TRANSLUCENT)
                || section.yOffset() != ice.getY() >> 4 << 4
                || Math.abs(section.xOffset() - ice.getX()) > 80
                || Math.abs(section.zOffset() - ice.getZ()) > 80) return;
        int bytes = 0;
        // Sums remaining() only, so the vertex buffers' positions are not moved and the later
        // upload is not affected.
        if (buffer.getVertexBuffers() != null) for (ByteBuffer vb : buffer.getVertexBuffers())
            if (vb != null) bytes += vb.remaining();
        // Starting values of 0xFFFF and -1 stay in the log when there are no indices; a max of -1
        // then counts as in range.
        int min = 0xFFFF, max = -1;
        String indexHash = "none";
        ByteBuffer indices = buffer.getIndexBuffer();
        if (indices != null) {
            // Works on a duplicate so the upload buffer's position is untouched. The hash covers
            // all remaining bytes, and the scan then reads each little-endian pair as an unsigned
            // index.
            ByteBuffer data = indices.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            byte[] raw = new byte[data.remaining()];
            data.duplicate().get(raw);
            try {
                indexHash = hex(MessageDigest.getInstance("SHA-256").digest(raw));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA-256 unavailable", e);
            }
            while (data.remaining() >= 2) {
                int value = Short.toUnsignedInt(data.getShort());
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
        }
        // Divides by the stride, guarding against a zero stride. For example 720 bytes at a
        // 36-byte stride gives 20 vertices, so a largest index of 19 is in range and 20 is not.
        int vertexCount = PipelineManager.terrainVertexFormat.getVertexSize() == 0
            ? 0 : bytes / PipelineManager.terrainVertexFormat.getVertexSize();
        // Index-only and auto-index uploads are counted as in range without comparing max to the
        // vertex count.
        boolean indicesInRange = buffer.indexOnly || buffer.autoIndices || max < vertexCount;
        Initializer.LOGGER.info(
                "ICE_UPLOAD step={} section={},{},{} layer={} vertexBytes={} stride={} vertices={} indexCount={} autoIndices={} indexOnly={} indexMin={} indexMax={}",
                step, section.xOffset() >> 4, section.yOffset() >> 4, section.zOffset() >> 4, layer,
                bytes, PipelineManager.terrainVertexFormat.getVertexSize(), vertexCount, buffer.indexCount(),
                buffer.autoIndices, buffer.indexOnly, min, max);
        Initializer.LOGGER.info(
                "ICE_INDEX_AUDIT step={} section={},{},{} layer={} hash={} indicesInWaterVertexRange={} vertexCount={}",
                step, section.xOffset() >> 4, section.yOffset() >> 4,
                section.zOffset() >> 4, layer, indexHash, indicesInRange, vertexCount);
        String auditKey = step + ":" + section.xOffset() + ":" + section.yOffset() + ":" + section.zOffset()
                + ":" + layer;
        // The vertex dump is limited to translucent sections that have vertices, once per step and
        // section. The key is added before the buffer-list check is reached.
        if (layer == TerrainRenderType.TRANSLUCENT && vertexCount > 0 && VERTEX_AUDITS.add(auditKey)
                && buffer.getVertexBuffers() != null) {
            int vertex = 0;
            for (ByteBuffer vb : buffer.getVertexBuffers()) {
                if (vb == null) continue;
                ByteBuffer data = vb.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                // Each record is read as 36 bytes with absolute gets at fixed offsets: three
                // shorts of position, light and two UV shorts, then six ints. The position is
                // advanced by 36 afterwards. The vertex counter is shared across buffers, so at
                // most 32 vertices are logged in total.
                while (data.remaining() >= 36 && vertex < 32) {
                    int p = data.position();
                    int px = Short.toUnsignedInt(data.getShort(p));
                    int py = Short.toUnsignedInt(data.getShort(p + 2));
                    int pz = Short.toUnsignedInt(data.getShort(p + 4));
                    int light = Short.toUnsignedInt(data.getShort(p + 6));
                    int u = Short.toUnsignedInt(data.getShort(p + 8));
                    int v = Short.toUnsignedInt(data.getShort(p + 10));
                    int color = data.getInt(p + 12);
                    int material = data.getInt(p + 16);
                    int normal = data.getInt(p + 20);
                    int midUv = data.getInt(p + 24);
                    int tangent = data.getInt(p + 28);
                    int midBlock = data.getInt(p + 32);
                    // Position shorts are cast back to signed values for the log, while light and
                    // UV stay unsigned.
                    Initializer.LOGGER.info(
                            "ICE_VERTEX_AUDIT step={} section={},{},{} vertex={} posShort=({},{},{}) light=0x{} uv=({}, {}) color=0x{} material=0x{} normal=0x{} midUv=0x{} tangent=0x{} midBlock=0x{}",
                            step, section.xOffset() >> 4, section.yOffset() >> 4, section.zOffset() >> 4, vertex,
                            (short)px, (short)py, (short)pz, String.format(Locale.ROOT, "%04x", light), u, v,
                            String.format(Locale.ROOT, "%08x", color), String.format(Locale.ROOT, "%08x", material),
                            String.format(Locale.ROOT, "%08x", normal), String.format(Locale.ROOT, "%08x", midUv),
                            String.format(Locale.ROOT, "%08x", tangent), String.format(Locale.ROOT, "%08x", midBlock));
                    data.position(p + 36);
                    vertex++;
                }
            }
        }
    }

    /**
     * Needs prepare to have run and a client level loaded. It writes one JSON file per name and
     * fails with FileAlreadyExistsException if the file exists, because of CREATE_NEW.
     */
    public static void capture(Path directory, String name) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("ice", ice.toShortString());
        root.addProperty("iceState", Minecraft.getInstance().level.getBlockState(ice).toString());
        root.addProperty("stride", PipelineManager.terrainVertexFormat.getVertexSize());
        JsonArray rows = new JsonArray();
        SectionGrid grid = WorldRenderer.getInstance().getSectionGrid();
        // Samples a 10x10 grid of sections at the anchor height, from 5 sections before the anchor
        // to 4 after it on each axis; sections or areas that are not loaded are skipped.
        for (int dx = -5; dx <= 4; dx++) for (int dz = -5; dz <= 4; dz++) {
            RenderSection s = grid.getSectionAtBlockPos(ice.offset(dx * 16, 0, dz * 16));
            if (s == null) continue;
            ChunkArea area = s.getChunkArea();
            if (area == null) continue;
            DrawBuffers buffers = area.getDrawBuffers();
            JsonObject row = new JsonObject();
            row.addProperty("chunkX", s.xOffset() >> 4);
            row.addProperty("chunkZ", s.zOffset() >> 4);
            row.addProperty("area", area.index);
            row.addProperty("areaOrigin", area.getPosition().toString());
            row.addProperty("areaIdentity", System.identityHashCode(buffers));
            row.addProperty("sectionGeneration", System.identityHashCode(s.getCompiledSection()));
            row.addProperty("renderRegion", area.getPosition().toString());
            row.addProperty("visibility", String.format(Locale.ROOT, "%016x", s.getVisibility()));
            row.addProperty("faceVisibilityMask", String.format(Locale.ROOT, "%02x", s.getVisibilityDirs() & 0xFF));
            row.addProperty("neighborOcclusion", String.format(Locale.ROOT, "%02x", s.adjDirs & 0xFF));
            row.addProperty("visibilityDirs", s.getVisibilityDirs() & 0xFF);
            row.addProperty("directions", s.getDirections() & 0xFF);
            row.addProperty("sourceDirs", s.sourceDirs & 0xFF);
            row.addProperty("mainDir", s.mainDir & 0xFF);
            row.addProperty("steps", s.steps & 0xFF);
            row.addProperty("directionChanges", s.directionChanges & 0xFF);
            row.addProperty("adjDirs", s.adjDirs & 0xFF);
            row.addProperty("inAreaIndex", s.inAreaIndex);
            row.addProperty("compiled", s.isCompiled());
            row.addProperty("completelyEmpty", s.isCompletelyEmpty());
            row.addProperty("sortedIndexBuffer", buffers.getIndexBuffer() == null ? 0L : buffers.getIndexBuffer().getId());
            for (TerrainRenderType layer : List.of(TerrainRenderType.WATER, TerrainRenderType.TRANSLUCENT)) {
                // Draw parameters for the undefined facing index are serialised by Gson
                // reflection, and the buffer id for that layer is then added to the same object.
                JsonObject params = GSON.toJsonTree(s.getDrawParameters(layer, DrawBuffers.UNDEFINED_FACING_IDX))
                        .getAsJsonObject();
                AreaBuffer vb = buffers.getAreaBuffer(layer);
                params.addProperty("vertexBuffer", vb == null ? 0L : vb.getId());
                row.add(layer.name(), params);
            }
            rows.add(row);
        }
        root.add("sections", rows);
        JsonArray materials = new JsonArray();
        for (Block block : List.of(Blocks.WATER, Blocks.ICE, Blocks.GLASS)) {
            BlockState state = block.defaultBlockState();
            // Water's layer comes from its fluid state and is forced to WATER; the other blocks
            // are mapped from their chunk render type.
            RenderType render = block == Blocks.WATER
                    ? ItemBlockRenderTypes.getRenderLayer(state.getFluidState())
                    : ItemBlockRenderTypes.getChunkRenderType(state);
            TerrainRenderType layer = block == Blocks.WATER
                    ? TerrainRenderType.WATER : TerrainRenderType.get(render);
            JsonObject row = new JsonObject();
            row.addProperty("material", state.toString());
            row.addProperty("minecraftRenderType", render.toString());
            row.addProperty("layer", layer.name());
            row.addProperty("shaderProgram", PipelineManager.getTerrainShader(layer).name);
            row.addProperty("vertexFormat", PipelineManager.terrainVertexFormat.toString());
            row.add("drawTargets", GSON.toJsonTree(new int[]{0}));
            materials.add(row);
        }
        root.add("materials", materials);
        // Repeats the patch C and patch A ranges from prepare in absolute coordinates; the chunk
        // ranges use the same shift by 4 as the logs.
        if (BORDER) {
            root.addProperty("mode", "chunk_border_compare");
            root.addProperty("crossingPatch", (ice.getX() - 15) + ".." + (ice.getX() + 16));
            root.addProperty("sameChunkPatch", (ice.getX() - 12) + ".." + (ice.getX() - 5));
            root.addProperty("crossingChunkRange", ((ice.getX() - 15) >> 4) + ".." + ((ice.getX() + 16) >> 4));
            root.addProperty("sameChunk", (ice.getX() - 12) >> 4);
        }
        Files.writeString(directory.resolve(name + "_ice.json"), GSON.toJson(root), StandardOpenOption.CREATE_NEW);
    }

    /**
     * Two lowercase hex digits per byte; Formatter treats a negative byte as its unsigned value,
     * so -1 becomes ff.
     */
    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            result.append(String.format(Locale.ROOT, "%02x", value));
        }
        return result.toString();
    }
}
