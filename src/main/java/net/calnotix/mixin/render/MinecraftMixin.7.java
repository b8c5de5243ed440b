package net.calnotix.mixin.render;

import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.calnotix.Initializer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Dev camera-sequence scene helpers mixed into the client. Each prepare method reads the sequence
 * kind and returns early unless the kind matches. The block and entity edits are posted to the
 * integrated server with server.execute, so they run on the server thread and only in
 * singleplayer. Every setBlock uses flag 3, which updates neighbours and also sends the change to
 * clients.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    /**
     * Mapped onto Minecraft's own level field. It is null when no world is loaded, and every
     * prepare method checks it before posting work.
     */
    @Shadow public ClientLevel level;

    @Unique
    private boolean calnotix$devCameraSequenceEntityRequested;
    @Unique
    private double calnotix$devCameraBaseX;
    @Unique
    private double calnotix$devCameraBaseY;
    @Unique
    private double calnotix$devCameraBaseZ;
    /**
     * Volatile because it is written on the server thread inside a posted task. It is only ever
     * set to true, and only after the wall blocks have been placed.
     */
    @Unique
    private volatile boolean calnotix$devEntityOcclusionSceneReady;

    @Unique
    private int calnotix$cameraSequenceInitialDelayTicks() {
        // Any non-blank value overrides the per-kind defaults below. A blank or whitespace-only
        // value counts as unset.
        String configured = System.getProperty("calnotix.dev.debugCameraSequenceInitialDelayTicks", "").trim();
        if (!configured.isEmpty()) {
            return calnotix$getIntProperty("calnotix.dev.debugCameraSequenceInitialDelayTicks", 80);
        }

        String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
            .trim()
            .toLowerCase(Locale.ROOT);
        // Unlisted kinds, including unknown ones and the default "yaw", wait 80 ticks.
        return switch (kind) {
            case "cloud_occlusion", "occlusion" -> 24;
            case "lighting_wall", "wall", "lighting_floor", "floor", "lighting_materials", "block_entities", "block_entity", "beacon", "dimension", "dimensions", "dimension_switch" -> 24;
            case "weather" -> 48;
            default -> 80;
        };
    }

    @Unique
    private int calnotix$cameraSequenceCaptureDelayTicks() {
        // Clamped to at least 1 tick, so zero or negative values become 1. Integer.getInteger
        // falls back to 2 when the property is unset or not a number.
        return Math.max(1, Integer.getInteger("calnotix.dev.debugCameraSequenceCaptureDelayTicks", 2));
    }

    @Unique
    private int calnotix$cameraSequenceSettleTicks() {
        String configured = System.getProperty("calnotix.dev.debugCameraSequenceSettleTicks", "").trim();
        if (!configured.isEmpty()) {
            return calnotix$getIntProperty("calnotix.dev.debugCameraSequenceSettleTicks", 8);
        }

        String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
            .trim()
            .toLowerCase(Locale.ROOT);
        // Weather settles longest at 64 ticks. The wall, floor and dimension kinds get 32,
        // occlusion gets 24, and everything else gets 8.
        return switch (kind) {
            case "cloud_occlusion", "occlusion" -> 24;
            case "lighting_wall", "wall", "lighting_floor", "floor", "lighting_materials", "block_entities", "block_entity", "beacon", "dimension", "dimensions", "dimension_switch" -> 32;
            case "weather" -> 64;
            default -> 8;
        };
    }

    @Unique
    private void calnotix$requestCameraSequenceEntity() {
        String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
            .trim()
            .toLowerCase(Locale.ROOT);
        if (!"entity".equals(kind) && !"entity_occlusion".equals(kind) && !"entity_shadow_control".equals(kind)) {
            return;
        }
        if (calnotix$devCameraSequenceEntityRequested) {
            return;
        }

        // The flag is set before the server check, so a failed attempt is not retried and later
        // calls return early.
        calnotix$devCameraSequenceEntityRequested = true;
        // The base coordinates are copied here, so the posted task uses the values from the time
        // of the request.
        double x = calnotix$devCameraBaseX;
        double y = calnotix$devCameraBaseY;
        // For entity_occlusion the entity stands 8 blocks along +Z, behind the wall that the
        // occlusion scene puts at +5.
        double z = calnotix$devCameraBaseZ + ("entity_occlusion".equals(kind) ? 8.0D : 0.5D);
        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null || this.level == null) {
            Initializer.LOGGER.warn("Dev camera sequence could not spawn stationary armor stand server={} level={}", server != null, this.level != null);
            return;
        }

        server.execute(() -> {
            // this.level is read when the task runs, not when it is posted.
            ServerLevel serverLevel = server.getLevel(this.level.dimension());
            if (serverLevel == null) {
                Initializer.LOGGER.warn("Dev camera sequence could not resolve server level for stationary armor stand");
                return;
            }

            if ("entity_shadow_control".equals(kind)) {
                Pig pig = EntityType.PIG.create(serverLevel);
                Wolf wolf = EntityType.WOLF.create(serverLevel);
                if (pig == null || wolf == null) {
                    // Thrown before either mob is added, so neither one spawns.
                    throw new IllegalStateException("Could not create entity shadow control mobs");
                }
                pig.setPos(x, y, z);
                // No AI and no gravity keep the mob exactly where it was placed during capture.
                pig.setNoAi(true);
                pig.setNoGravity(true);
                pig.setSilent(true);
                pig.setInvulnerable(true);
                // The wolf is offset 2.5 on X and 2 on Z from the pig. The log line below reports
                // the same offsets.
                wolf.setPos(x + 2.5D, y, z + 2.0D);
                wolf.setNoAi(true);
                wolf.setNoGravity(true);
                wolf.setSilent(true);
                wolf.setInvulnerable(true);
                serverLevel.addFreshEntity(pig);
                serverLevel.addFreshEntity(wolf);
                Initializer.LOGGER.info("Dev entity shadow control spawned pig=({}, {}, {}) wolf=({}, {}, {})", x, y, z, x + 2.5D, y, z + 2.0D);
                return;
            }

            ArmorStand armorStand = new ArmorStand(serverLevel, x, y, z);
            // Without gravity the stand stays at the requested Y instead of dropping to the
            // ground.
            armorStand.setNoGravity(true);
            armorStand.setSilent(true);
            serverLevel.addFreshEntity(armorStand);
            Initializer.LOGGER.info("Dev camera sequence spawned stationary armor stand expectedX={} expectedY={} expectedZ={}", x, y, z);
        });
    }

    @Unique
    private void calnotix$prepareEntityOcclusionScene() {
        String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
            .trim()
            .toLowerCase(Locale.ROOT);
        if (!"entity_occlusion".equals(kind) && !"entity_shadow_control".equals(kind)) {
            return;
        }

        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null || this.level == null) {
            Initializer.LOGGER.warn("Dev entity occlusion scene could not prepare server={} level={}", server != null, this.level != null);
            return;
        }

        double baseX = calnotix$devCameraBaseX;
        double baseY = calnotix$devCameraBaseY;
        double baseZ = calnotix$devCameraBaseZ;
        server.execute(() -> {
            ServerLevel serverLevel = server.getLevel(this.level.dimension());
            if (serverLevel == null) {
                Initializer.LOGGER.warn("Dev entity occlusion scene could not resolve server level");
                return;
            }

            int centerX = (int) Math.floor(baseX);
            int baseBlockY = (int) Math.floor(baseY);
            // For entity_shadow_control the wall sits at +11, past both mobs. Otherwise it sits at
            // +5, between the camera and the entity at +8.
            int wallZ = (int) Math.floor(baseZ) + ("entity_shadow_control".equals(kind) ? 11 : 5);
            int platformY = baseBlockY - 1;
            // Clears a box 25 wide (X), 37 deep (Z from -12 to +24) and 11 high, and lays stone
            // one block below the base.
            if ("entity_shadow_control".equals(kind)) {
                for (int dx = -12; dx <= 12; dx++) {
                    for (int dz = -12; dz <= 24; dz++) {
                        for (int dy = 0; dy <= 10; dy++) {
                            serverLevel.setBlock(new BlockPos(centerX + dx, baseBlockY + dy, (int) Math.floor(baseZ) + dz), Blocks.AIR.defaultBlockState(), 3);
                        }
                        serverLevel.setBlock(new BlockPos(centerX + dx, platformY, (int) Math.floor(baseZ) + dz), Blocks.STONE.defaultBlockState(), 3);
                    }
                }
            }
            // The wall is 17 wide and 15 tall. It is placed after the clearing pass because for
            // shadow_control its Z (+11) lies inside the cleared box.
            for (int dx = -8; dx <= 8; dx++) {
                for (int dy = -4; dy <= 10; dy++) {
                    serverLevel.setBlock(new BlockPos(centerX + dx, baseBlockY + dy, wallZ), Blocks.STONE.defaultBlockState(), 3);
                }
            }
            Initializer.LOGGER.info("Dev entity occlusion scene placed wall centerX={} baseY={} wallZ={} entityZ={} platformY={}", centerX, baseBlockY, wallZ, (int) Math.floor(baseZ) + 8, platformY);
            // Set last, so readers never see it true before the wall exists.
            calnotix$devEntityOcclusionSceneReady = true;
        });
    }

    @Unique
    private void calnotix$prepareCloudOcclusionScene() {
        String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
            .trim()
            .toLowerCase(Locale.ROOT);
        if (!"cloud_occlusion".equals(kind) && !"occlusion".equals(kind) && !"shadow".equals(kind)) {
            return;
        }

        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null || this.level == null) {
            Initializer.LOGGER.warn("Dev cloud occlusion scene could not prepare server={} level={}", server != null, this.level != null);
            return;
        }

        double baseX = calnotix$devCameraBaseX;
        double baseY = calnotix$devCameraBaseY;
        double baseZ = calnotix$devCameraBaseZ;
        server.execute(() -> {
            ServerLevel serverLevel = server.getLevel(this.level.dimension());
            if (serverLevel == null) {
                Initializer.LOGGER.warn("Dev cloud occlusion scene could not resolve server level");
                return;
            }

            int centerX = (int) Math.floor(baseX);
            int baseBlockY = (int) Math.floor(baseY);
            // Two walls, 6 blocks either side of the camera on Z. Each is 13 wide and 13 tall,
            // with leaves for x < 0 and stone from x = 0 eastward.
            int southZ = (int) Math.floor(baseZ) + 6;
            int northZ = (int) Math.floor(baseZ) - 6;
            for (int z : new int[] { southZ, northZ }) {
                for (int x = -6; x <= 6; x++) {
                    for (int y = -2; y <= 10; y++) {
                        BlockPos pos = new BlockPos(centerX + x, baseBlockY + y, z);
                        serverLevel.setBlock(pos, x < 0 ? Blocks.OAK_LEAVES.defaultBlockState() : Blocks.STONE.defaultBlockState(), 3);
                    }
                }
            }
            Initializer.LOGGER.info("Dev cloud occlusion scene placed walls centerX={} baseY={} southZ={} northZ={}", centerX, baseBlockY, southZ, northZ);
        });
    }

    @Unique
    private void calnotix$prepareLightingWallScene() {
        String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
            .trim()
            .toLowerCase(Locale.ROOT);
        // The floor kinds are routed here because prepareLightingFloorScene performs no kind check
        // of its own.
        if ("lighting_floor".equals(kind) || "floor".equals(kind) || "lighting_materials".equals(kind)) {
            calnotix$prepareLightingFloorScene();
            return;
        }
        if (!"lighting_wall".equals(kind) && !"wall".equals(kind)) {
            return;
        }

        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null || this.level == null) {
            Initializer.LOGGER.warn("Dev lighting wall scene could not prepare server={} level={}", server != null, this.level != null);
            return;
        }

        double baseX = calnotix$devCameraBaseX;
        double baseY = calnotix$devCameraBaseY;
        double baseZ = calnotix$devCameraBaseZ;
        server.execute(() -> {
            ServerLevel serverLevel = server.getLevel(this.level.dimension());
            if (serverLevel == null) {
                Initializer.LOGGER.warn("Dev lighting wall scene could not resolve server level");
                return;
            }

            int centerX = (int) Math.floor(baseX);
            int baseBlockY = (int) Math.floor(baseY);
            int wallZ = (int) Math.floor(baseZ) + 6;
            // Stone wall 17 wide and 13 tall (y from -4 to +8), 6 blocks ahead on Z.
            for (int x = -8; x <= 8; x++) {
                for (int y = -4; y <= 8; y++) {
                    BlockPos pos = new BlockPos(centerX + x, baseBlockY + y, wallZ);
                    serverLevel.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
                }
            }
            Initializer.LOGGER.info("Dev lighting wall scene placed stone wall centerX={} baseY={} wallZ={}", centerX, baseBlockY, wallZ);
        });
    }

    @Unique
    private void calnotix$prepareLightingFloorScene() {
        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null || this.level == null) {
            Initializer.LOGGER.warn("Dev lighting floor scene could not prepare server={} level={}", server != null, this.level != null);
            return;
        }

        double baseX = calnotix$devCameraBaseX;
        double baseY = calnotix$devCameraBaseY;
        double baseZ = calnotix$devCameraBaseZ;
        server.execute(() -> {
            ServerLevel serverLevel = server.getLevel(this.level.dimension());
            if (serverLevel == null) {
                Initializer.LOGGER.warn("Dev lighting floor scene could not resolve server level");
                return;
            }

            int centerX = (int) Math.floor(baseX);
            // A 25 by 25 platform, two blocks below the camera and centred 4 blocks ahead on Z.
            int platformY = (int) Math.floor(baseY) - 2;
            int centerZ = (int) Math.floor(baseZ) + 4;
            // The kind is re-read on the server thread to choose the material pattern.
            String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
                .trim()
                .toLowerCase(Locale.ROOT);
            for (int x = -12; x <= 12; x++) {
                for (int z = -12; z <= 12; z++) {
                    BlockPos pos = new BlockPos(centerX + x, platformY, centerZ + z);
                    // Default split: stone for the 12 columns with x < 0, oak leaves for the 13
                    // columns from x = 0. PERSISTENT stops the leaves from decaying with no log
                    // nearby.
                    BlockState state = x < 0
                        ? Blocks.STONE.defaultBlockState()
                        : Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
                    if ("lighting_materials".equals(kind)) {
                        // Four bands across x = -12..12: x+12 in 0..6 gives 0 (7 columns), 7..13
                        // gives 1, 14..20 gives 2, and 21..24 gives 3 (only 4 columns).
                        state = switch ((x + 12) / 7) {
                            case 0 -> Blocks.STONE.defaultBlockState();
                            case 1 -> Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
                            case 2 -> Blocks.BIRCH_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
                            default -> Blocks.SPRUCE_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
                        };
                    }
                    serverLevel.setBlock(pos, state, 3);
                    // Clears 8 blocks above each platform block so the camera has a clear view.
                    for (int dy = 1; dy <= 8; dy++) {
                        serverLevel.setBlock(pos.above(dy), Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
            Initializer.LOGGER.info("Dev lighting floor scene placed split platform centerX={} platformY={} centerZ={}", centerX, platformY, centerZ);
        });
    }

    @Unique
    private void calnotix$prepareWeatherScene() {
        String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
            .trim()
            .toLowerCase(Locale.ROOT);
        if (!"weather".equals(kind) && !"rain_world_lock".equals(kind)
            && !"sky".equals(kind) && !"celestial".equals(kind) && !"sun_moon".equals(kind)) {
            return;
        }

        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null || this.level == null) {
            Initializer.LOGGER.warn("Dev weather scene could not prepare server={} level={}", server != null, this.level != null);
            return;
        }

        double baseX = calnotix$devCameraBaseX;
        // The scene is lifted 96 blocks above the camera base.
        double baseY = calnotix$devCameraBaseY + 96.0D;
        double baseZ = calnotix$devCameraBaseZ;
        server.execute(() -> {
            ServerLevel serverLevel = server.getLevel(this.level.dimension());
            if (serverLevel == null) {
                Initializer.LOGGER.warn("Dev weather scene could not resolve server level");
                return;
            }

            int centerX = (int) Math.floor(baseX);
            int cameraY = (int) Math.floor(baseY);
            int centerZ = (int) Math.floor(baseZ);
            int platformY = cameraY - 4;
            // Clearing stops one below the build height. If the camera Y is already above that,
            // the inner loop places no air.
            int maxY = Math.min(serverLevel.getMaxBuildHeight() - 1, cameraY + 96);
            // A 13 by 13 stone pad four blocks below the camera, with air above it.
            for (int x = -6; x <= 6; x++) {
                for (int z = -6; z <= 6; z++) {
                    serverLevel.setBlock(new BlockPos(centerX + x, platformY, centerZ + z), Blocks.STONE.defaultBlockState(), 3);
                    for (int y = platformY + 1; y <= maxY; y++) {
                        serverLevel.setBlock(new BlockPos(centerX + x, y, centerZ + z), Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
            Initializer.LOGGER.info("Dev weather scene prepared open sky centerX={} cameraY={} centerZ={} platformY={} clearedToY={}", centerX, cameraY, centerZ, platformY, maxY);
        });
    }

    @Unique
    private void calnotix$prepareWaterScene() {
        String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
            .trim()
            .toLowerCase(Locale.ROOT);
        if (!"water".equals(kind) && !"shoreline".equals(kind) && !"underwater".equals(kind)) {
            return;
        }

        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null || this.level == null) {
            Initializer.LOGGER.warn("Dev water scene could not prepare server={} level={}", server != null, this.level != null);
            return;
        }

        double baseX = calnotix$devCameraBaseX;
        double baseY = calnotix$devCameraBaseY;
        double baseZ = calnotix$devCameraBaseZ;
        server.execute(() -> {
            ServerLevel serverLevel = server.getLevel(this.level.dimension());
            if (serverLevel == null) {
                Initializer.LOGGER.warn("Dev water scene could not resolve server level");
                return;
            }

            int centerX = (int) Math.floor(baseX);
            int surfaceY = (int) Math.floor(baseY);
            // The basin runs 25 rows along +Z starting 3 blocks ahead, so farZ is nearZ + 24.
            int nearZ = (int) Math.floor(baseZ) + 3;
            int farZ = nearZ + 24;
            for (int x = -12; x <= 12; x++) {
                for (int dz = 0; dz <= 24; dz++) {
                    int z = nearZ + dz;
                    // The first 8 rows are shallow, with one block of water. The rest have their
                    // floor 4 below the surface.
                    int floorY = dz < 8 ? surfaceY - 1 : surfaceY - 4;
                    boolean wall = Math.abs(x) == 12 || dz == 0 || dz == 24;
                    // The rim (x = ±12, first and last rows), the first 3 rows and the five
                    // western columns (x ≤ -8) are filled with stone up to the surface instead of
                    // water.
                    boolean shoreline = dz < 3 || x < -7;
                    // Clears from six above the surface down to one below the floor before placing
                    // anything, so the old terrain does not remain inside the basin.
                    for (int y = surfaceY + 6; y >= floorY - 1; y--) {
                        serverLevel.setBlock(new BlockPos(centerX + x, y, z), Blocks.AIR.defaultBlockState(), 3);
                    }
                    serverLevel.setBlock(new BlockPos(centerX + x, floorY, z), Blocks.STONE.defaultBlockState(), 3);
                    if (wall || shoreline) {
                        for (int y = floorY + 1; y <= surfaceY; y++) {
                            serverLevel.setBlock(new BlockPos(centerX + x, y, z), Blocks.STONE.defaultBlockState(), 3);
                        }
                    } else {
                        for (int y = floorY + 1; y <= surfaceY; y++) {
                            serverLevel.setBlock(new BlockPos(centerX + x, y, z), Blocks.WATER.defaultBlockState(), 3);
                        }
                    }
                }
            }
            // A 5 by 7 patch of persistent leaves one block above the surface, over the deep-water
            // part (rows 12–18, x 5..9).
            for (int x = 5; x <= 9; x++) {
                for (int z = 12; z <= 18; z++) {
                    serverLevel.setBlock(new BlockPos(centerX + x, surfaceY + 1, nearZ + z),
                        Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true), 3);
                }
            }
            // Five waterlogged slabs at surface level in row 10 replace the water there.
            for (int x = -2; x <= 2; x++) {
                serverLevel.setBlock(new BlockPos(centerX + x, surfaceY, nearZ + 10),
                    Blocks.OAK_SLAB.defaultBlockState().setValue(SlabBlock.WATERLOGGED, true), 3);
            }
            Initializer.LOGGER.info("Dev water scene placed basin centerX={} surfaceY={} nearZ={} farZ={}", centerX, surfaceY, nearZ, farZ);
        });
    }

}
