/*
 * Builds one benchmark scene of blocks registered under the "create" namespace in front of the
 * player on an integrated server, then logs a pass line once the client world shows those blocks.
 * tick does all the client-side work. On its first usable call it validates the scene and hands
 * placeFixture to the server thread. After that it polls hasFixture until the scene is visible,
 * then sets placed and stops. placeFixture clears a volume, places the grids built by placements
 * and addGrid, and applies speed, material, roof, night and camera settings. It then writes a
 * metadata file and finally publishes kineticPositions and the volatile fixtureReady flag that the
 * client-side poll reads.
 */
package net.calnotix.dev;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.calnotix.Initializer;

/**
 * Development-only probe, switched on by the calnotix.devCreatePerformance system property. On an
 * integrated server it builds one Create benchmark scene in front of the player, then logs a pass
 * line once the blocks show up in the client level.
 */
public final class CreateKineticPerformanceProbe {
    /**
     * Read once at class load; Boolean.getBoolean is true only when the property equals "true",
     * ignoring case.
     */
    private static final boolean ACTIVE =
            Boolean.getBoolean("calnotix.devCreatePerformance");

    /**
     * Trimmed and lower-cased so that " Shafts64 " selects the same scene as "shafts64";
     * validateScene rejects unknown names on the first request.
     */
    private static final String SCENE = System.getProperty(
            "calnotix.devCreatePerformanceScene", "vanilla").trim()
            .toLowerCase(Locale.ROOT);

    /**
     * Parsed at class load, so a malformed value fails class initialisation; 0 leaves block
     * entities at their own speed (see setSpeed).
     */
    private static final float SPEED = Float.parseFloat(System.getProperty(
            "calnotix.devCreatePerformanceSpeed", "0"));

    private static final boolean NIGHT = Boolean.getBoolean(
            "calnotix.devCreatePerformanceNight");

    /**
     * Each name here needs a matching case in placements, otherwise the switch there reaches its
     * AssertionError.
     */
    private static final String[] SUPPORTED = {
            "vanilla", "shafts64", "cogs64", "water16", "large16", "water64", "large32", "mixed", "material16", "dark16", "phases4"};

    /**
     * Set once placement has been scheduled, so the server task is queued at most once.
     */
    private static boolean requested;
    /**
     * Final state: once true, tick returns immediately on every later call.
     */
    private static boolean placed;
    /**
     * Counts tick calls made after the request, giving the server time to place blocks before the
     * client is checked.
     */
    private static int ticks;
    /**
     * Replaced on the server thread with an immutable list of the positions that count as kinetic;
     * read by the client in hasFixture.
     */
    private static List<BlockPos> kineticPositions = List.of();
    /**
     * Volatile and written after kineticPositions, so a client thread that reads true also sees
     * the published list.
     */
    private static volatile boolean fixtureReady;

    private CreateKineticPerformanceProbe() {
    }

    public static void tick() {
        // Both this probe's property and CreateFallbackPerfProbe.active() must hold for any work
        // to happen.
        if (!ACTIVE ||
                !CreateFallbackPerfProbe.active() || placed) return;

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        MinecraftServer server = minecraft.getSingleplayerServer();
        // Only a singleplayer (integrated) server exists here; on a remote server this stays null
        // and nothing is built.
        if (server == null) return;

        if (!requested) {
            // Validation runs before requested is set, so an unsupported scene throws out of tick
            // and nothing is scheduled.
            validateScene();
            requested = true;
            UUID playerId = minecraft.player.getUUID();
            // Anchor is 2 blocks up and 16 toward +Z from the player, e.g. player at (0, 64, 0)
            // gives anchor (0, 66, 16).
            BlockPos anchor = minecraft.player.blockPosition().offset(
                    0, 2, 16);
            // Only the UUID crosses threads; the server task looks up its own ServerPlayer so that
            // world changes happen on the server thread.
            server.execute(() ->
                    placeFixture(server, playerId, anchor));
            return;
        }

        // The first hasFixture check comes on the 20th call after the request, and the check
        // repeats on every call after that until it succeeds.
        if (++ticks < 20) return;
        if (!hasFixture(minecraft)) return;

        // Setting placed first makes the pass line log only once.
        placed = true;
        Initializer.LOGGER.info(
                "CREATE_KINETIC_PERF_FIXTURE_PASS scene={} count={} speed={} camera=fixed",
                SCENE,
                kineticPositions.size(),
                SPEED);
    }

    private static void validateScene() {
        for (String candidate : SUPPORTED) {
            if (candidate.equals(SCENE)) return;
        }
        throw new IllegalArgumentException(
                "Unsupported Create Phase 8 scene: " + SCENE);
    }

    private static void placeFixture(
            MinecraftServer server,
            UUID playerId,
            BlockPos anchor) {
        // If the player has left before the task runs, nothing is placed and fixtureReady stays
        // false, so the client keeps polling.
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) return;
        ServerLevel level = player.serverLevel();
        clearVolume(level, anchor);

        ArrayList<BlockPos> positions = new ArrayList<>();
        List<Placement> placements = placements(anchor);
        for (Placement placement : placements) {
            // An id that is not registered resolves to air, which is treated as a missing block
            // and aborts placement.
            Block block = BuiltInRegistries.BLOCK.get(
                    new ResourceLocation("create", placement.id));
            if (block == Blocks.AIR) {
                throw new IllegalStateException(
                        "Missing Create benchmark block: " + placement.id);
            }
            BlockPos position = anchor.offset(
                    placement.dx, placement.dy, placement.dz);
            level.setBlock(position,
                    block.defaultBlockState(), Block.UPDATE_ALL);
            // Only placements flagged kinetic are tracked; shafts64 and cogs64 pass false, so they
            // report count=0 even though 64 blocks are placed.
            if (placement.kinetic) positions.add(position);
        }

        // Published before fixtureReady is set at the end of this method.
        kineticPositions = List.copyOf(positions);
        // Runs after every block is placed so that their block entities exist.
        setSpeed(level, positions);
        if (SCENE.equals("material16"))
            applyAlternateMaterial(level, positions);
        if (SCENE.equals("dark16")) placeDarkRoof(level, anchor);
        if (NIGHT) {
            // Fixed night time with clear weather; the pass line reports these same values.
            level.setDayTime(18000L);
            level.setWeatherParameters(0, 0, false, false);
            Initializer.LOGGER.info(
                    "CREATE_KINETIC_PERF_NIGHT_FIXTURE_PASS dayTime=18000 clear=true");
        }
        setFixedCamera(player, anchor);
        writeFixtureMetadata(anchor, positions.size());

        Initializer.LOGGER.info(
                "CREATE_KINETIC_PERF_FIXTURE_PLACED scene={} count={} anchor={} speed={}",
                SCENE,
                positions.size(),
                anchor,
                SPEED);
        // Set last so that the client only checks positions once the whole fixture, metadata
        // included, is done.
        fixtureReady = true;
    }

    // Empties the area around the anchor, leaving a stone floor one block below it.
    private static void clearVolume(
            ServerLevel level,
            BlockPos anchor) {
        // 61 × 19 × 61 = 70,699 block updates; y = -1 becomes stone and every other cell,
        // including the layer below it, becomes air.
        for (int x = -30; x <= 30; ++x)
            for (int y = -2; y <= 16; ++y)
                for (int z = -30; z <= 30; ++z)
                    level.setBlock(
                            anchor.offset(x, y, z),
                            y == -1
                                    ? Blocks.STONE.defaultBlockState()
                                    : Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_ALL);
    }

    /**
     * Every grid is centred on the anchor. In "mixed", the shaft and cogwheel grids share size and
     * spacing, so the cogwheels replace the shafts on the same 12 cells, and those cells appear
     * twice in the kinetic list.
     */
    private static List<Placement> placements(BlockPos anchor) {
        ArrayList<Placement> result = new ArrayList<>();
        switch (SCENE) {
            case "vanilla" -> {
            }
            case "shafts64" -> addGrid(result, "shaft", 64, false, 3);
            case "cogs64" -> addGrid(result, "cogwheel", 64, false, 3);
            case "water16" -> addGrid(result, "water_wheel", 16, true, 4);
            case "large16" -> addGrid(result, "large_water_wheel", 16, true, 5);
            case "material16", "dark16" -> addGrid(result, "water_wheel", 16, true, 4);
            case "water64" -> addGrid(result, "water_wheel", 64, true, 4);
            case "large32" -> addGrid(result, "large_water_wheel", 32, true, 5);
            case "phases4" -> addGrid(result, "water_wheel", 4, true, 6);
            case "mixed" -> {
                addGrid(result, "shaft", 12, true, 3);
                addGrid(result, "cogwheel", 12, true, 3);
                addGrid(result, "water_wheel", 4, true, 4);
                addGrid(result, "large_water_wheel", 4, true, 5);
                addGrid(result, "mechanical_press", 2, true, 4);
                addGrid(result, "mechanical_mixer", 2, true, 4);
                addGrid(result, "belt", 2, true, 4);
            }
            default -> throw new AssertionError(SCENE);
        }
        return result;
    }

    private static void addGrid(
            List<Placement> result,
            String id,
            int count,
            boolean kinetic,
            int spacing) {
        // Grid is about square: count 16 gives 4 columns and 4 rows; Math.max keeps columns at 1
        // when count is 0.
        int columns = Math.max(1,
                (int) Math.ceil(Math.sqrt(count)));
        for (int i = 0; i < count; ++i) {
            // Centres each axis using truncating division, e.g. 16 at spacing 4 gives x = col·4 −
            // 6, that is −6, −2, 2, 6; an odd span such as 5·5 = 25 shifts by half a block toward
            // +.
            int x = (i % columns) * spacing - (columns - 1) * spacing / 2;
            // Row count is ceil(count / columns), e.g. large32 uses 6 columns and 6 rows, giving z
            // from −12 to 13 at spacing 5.
            int z = (i / columns) * spacing - ((int) Math.ceil((double) count / columns) - 1) * spacing / 2;
            result.add(new Placement(id, x, 0, z,
                    kinetic));
        }
    }

    private static void setSpeed(
            ServerLevel level,
            List<BlockPos> positions) {
        // phases4 ignores SPEED and assigns speeds in placement order; any position past the
        // fourth reuses the last speed, 0.5.
        if (SCENE.equals("phases4")) {
            float[] phaseSpeeds = {
                    0.0F, 0.25F, -0.25F, 0.5F};
            for (int index = 0; index < positions.size();
                 ++index) setSpeed(level, positions.get(index),
                    phaseSpeeds[Math.min(index,
                            phaseSpeeds.length - 1)]);
            return;
        }
        if (SPEED == 0.0F) return;
        for (BlockPos position : positions)
            setSpeed(level, position, SPEED);
    }

    private static void setSpeed(
            ServerLevel level,
            BlockPos position,
            float speed) {
        // Blocks without a block entity are skipped silently.
        BlockEntity blockEntity = level.getBlockEntity(position);
        if (blockEntity == null) return;
        try {
            // getMethod finds public methods, inherited ones included, on the runtime class. A
            // missing method or an exception thrown by setSpeed itself is logged and the remaining
            // positions continue.
            Method method = blockEntity.getClass()
                    .getMethod("setSpeed", float.class);
            method.invoke(blockEntity, speed);
        } catch (ReflectiveOperationException exception) {
            Initializer.LOGGER.warn(
                    "CREATE_KINETIC_PERF_SPEED_UNSET class={} position={} speed={}",
                    blockEntity.getClass().getName(),
                    position,
                    speed);
        }
    }

    private static void applyAlternateMaterial(
            ServerLevel level,
            List<BlockPos> positions) {
        int applied = 0;
        // One template stack, copied per call so each block entity receives its own stack.
        ItemStack material = new ItemStack(
                Blocks.BIRCH_PLANKS.asItem());
        for (BlockPos position : positions) {
            BlockEntity blockEntity = level.getBlockEntity(position);
            if (blockEntity == null) continue;
            try {
                Method method = blockEntity.getClass().getMethod("applyMaterialIfValid", ItemStack.class);
                Object result = method.invoke(blockEntity, material.copy());
                // A result counts as applied when its string form contains SUCCESS; a null result
                // becomes "null" and does not count.
                if (String.valueOf(result).contains("SUCCESS"))
                    ++applied;
            } catch (ReflectiveOperationException exception) {
                Initializer.LOGGER.warn("CREATE_KINETIC_PERF_MATERIAL_UNSET class={} position={}",
                        blockEntity.getClass().getName(),
                        position);
            }
        }
        Initializer.LOGGER.info("CREATE_KINETIC_PERF_MATERIAL_PASS material=birch_planks applied={} total={}",
                applied,
                positions.size());
    }

    private static void placeDarkRoof(
            ServerLevel level,
            BlockPos anchor) {
        // A 25 × 25 stone slab 4 blocks above the anchor covers the ±6 grid of 16 water wheels,
        // with the stone floor at −1.
        for (int x = -12; x <= 12; ++x)
            for (int z = -12; z <= 12; ++z)
                level.setBlock(anchor.offset(x, 4, z),
                        Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        Initializer.LOGGER.info(
                "CREATE_KINETIC_PERF_DARK_ROOF_PASS anchor={}",
                anchor);
    }

    private static void setFixedCamera(
            ServerPlayer player,
            BlockPos anchor) {
        // The camera sits at (+24.5, +12.5, −28.5) from the anchor, inside the cleared ±30 volume,
        // aimed at the point 2 blocks above the anchor.
        double x = anchor.getX() + 24.5;
        double y = anchor.getY() + 12.5;
        double z = anchor.getZ() - 28.5;
        double targetX = anchor.getX();
        double targetY = anchor.getY() + 2.0;
        double targetZ = anchor.getZ();
        double dx = targetX - x;
        double dy = targetY - y;
        double dz = targetZ - z;
        // Yaw follows Minecraft's convention, where 0 faces +Z; here dx = −24.5 and dz = 28.5 give
        // about 40.7°.
        float yaw = (float) (Math.atan2(-dx, dz)
                * 180.0 / Math.PI);
        // Positive pitch looks down: dy = −10.5 over a horizontal distance of about 37.6 gives
        // about 15.6°.
        float pitch = (float) (Math.atan2(-dy,
                Math.sqrt(dx * dx + dz * dz))
                * 180.0 / Math.PI);
        player.teleportTo(
                player.serverLevel(), x, y, z, yaw, pitch);
    }

    /**
     * Runs on the client against the client level; vanilla, or an empty kinetic list, passes as
     * soon as fixtureReady is true.
     */
    private static boolean hasFixture(Minecraft minecraft) {
        if (!fixtureReady) return false;
        if (SCENE.equals("vanilla")) return true;
        for (BlockPos position : kineticPositions) {
            if (minecraft.level.getBlockState(position).isAir())
                return false;
        }
        return true;
    }

    private static void writeFixtureMetadata(
            BlockPos anchor,
            int count) {
        try {
            // The default path is relative, so it resolves against the process working directory.
            Path directory = Path.of(System.getProperty(
                    "calnotix.createPerf.output",
                    "run/validation-artifacts/phase8-create"));
            Files.createDirectories(directory);
            Files.writeString(
                    directory.resolve("fixture.txt"),
                    "scene=" + SCENE +
                            "\ncount=" + count +
                            "\nspeed=" + SPEED +
                            "\nanchor=" + anchor +
                            "\nresolution=captured-from-runtime\n");
        } catch (Exception exception) {
            // A write failure is only logged; placement still completes and fixtureReady is still
            // set.
            Initializer.LOGGER.warn(
                    "CREATE_KINETIC_PERF_FIXTURE_METADATA_FAIL",
                    exception);
        }
    }

    /**
     * Offsets are relative to the anchor; addGrid always uses dy = 0.
     */
    private record Placement(
            String id, int dx, int dy, int dz, boolean kinetic) {
    }
}
