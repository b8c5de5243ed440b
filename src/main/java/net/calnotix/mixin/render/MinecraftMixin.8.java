package net.calnotix.mixin.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.calnotix.Initializer;
import net.calnotix.dev.GuiFinalAudit;
import net.calnotix.dev.PerformanceProbe;
import net.calnotix.dev.PerformanceScene;
import net.calnotix.vulkan.Renderer;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    @Shadow
    public LocalPlayer player;

    @Shadow
    public ClientLevel level;

    @Unique
    private boolean calnotix$cloudWallPlaced;
    @Unique
    private boolean calnotix$cloudWallRestored;
    @Unique
    private volatile Boolean calnotix$cloudOriginalMobLoot;
    @Unique
    private final Map<BlockPos, BlockState> calnotix$cloudWallOriginal = new HashMap<>();

    @Unique
    private boolean calnotix$shadowScenePlaced;

    @Unique
    private double calnotix$devCameraBaseX;

    @Unique
    private double calnotix$devCameraBaseY;

    @Unique
    private double calnotix$devCameraBaseZ;

    @Unique
    private void calnotix$prepareBlockEntityScene() {
        String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
                .trim().toLowerCase(Locale.ROOT);
        if (!"block_entities".equals(kind) && !"block_entity".equals(kind) && !"beacon".equals(kind)) {
            return;
        }
        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null || this.level == null) {
            Initializer.LOGGER.warn("Dev block-entity scene could not prepare server={} level={}", server != null, this.level != null);
            return;
        }
        double baseX = this.calnotix$devCameraBaseX;
        double baseY = this.calnotix$devCameraBaseY;
        double baseZ = this.calnotix$devCameraBaseZ;
        // The base coordinates are copied into locals here, so the scene uses the camera base as
        // it is now, not as it is when the server thread runs the task.
        server.execute(() -> {
            ServerLevel world = server.getLevel(this.level.dimension());
            if (world == null) {
                Initializer.LOGGER.warn("Dev block-entity scene could not resolve server level");
                return;
            }

            // Math.floor comes before the int cast so that negative coordinates round down. For
            // example, base (10.7, 64.2, -3.5) gives centerX 10, platformY 63 and centerZ -4 + 6 =
            // 2.
            int centerX = (int) Math.floor(baseX);
            int platformY = (int) Math.floor(baseY) - 1;
            int centerZ = (int) Math.floor(baseZ) + 6;
            // This lays a 17 by 12 stone floor and clears 12 blocks of air above every column.
            // Flag 3 both updates neighbours and sends the change to clients.
            for (int dx = -8; dx <= 8; dx++) {
                for (int dz = -3; dz <= 8; dz++) {
                    world.setBlock(new BlockPos(centerX + dx, platformY, centerZ + dz),
                            Blocks.STONE.defaultBlockState(), 3);
                    for (int dy = 1; dy <= 12; dy++) {
                        world.setBlock(new BlockPos(centerX + dx, platformY + dy, centerZ + dz),
                                Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }

            world.setBlock(new BlockPos(centerX - 6, platformY + 1, centerZ),
                    Blocks.CHEST.defaultBlockState(), 3);
            world.setBlock(new BlockPos(centerX - 3, platformY + 1, centerZ),
                    Blocks.OAK_SIGN.defaultBlockState(), 3);
            world.setBlock(new BlockPos(centerX, platformY + 1, centerZ),
                    Blocks.RED_BANNER.defaultBlockState(), 3);
            // Each bed half is set on its own. The foot is at centerZ and the head is one block
            // south at centerZ + 1, matching FACING south.
            world.setBlock(new BlockPos(centerX + 2, platformY + 1, centerZ),
                    Blocks.RED_BED.defaultBlockState()
                            .setValue(BedBlock.FACING, Direction.SOUTH)
                            .setValue(BedBlock.PART, BedPart.FOOT), 3);
            world.setBlock(new BlockPos(centerX + 2, platformY + 1, centerZ + 1),
                    Blocks.RED_BED.defaultBlockState()
                            .setValue(BedBlock.FACING, Direction.SOUTH)
                            .setValue(BedBlock.PART, BedPart.HEAD), 3);
            // The beacon sits on a 3x3 iron base, 7 blocks east of the center, and the column
            // above it is cleared up to platformY + 24.
            int beaconX = centerX + 7;
            int beaconZ = centerZ;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    world.setBlock(new BlockPos(beaconX + dx, platformY + 1, beaconZ + dz),
                            Blocks.IRON_BLOCK.defaultBlockState(), 3);
                }
            }
            world.setBlock(new BlockPos(beaconX, platformY + 2, beaconZ),
                    Blocks.BEACON.defaultBlockState(), 3);
            for (int dy = 3; dy <= 24; dy++) {
                world.setBlock(new BlockPos(beaconX, platformY + dy, beaconZ),
                        Blocks.AIR.defaultBlockState(), 3);
            }
            Initializer.LOGGER.info("Dev block-entity scene placed chest/sign/banner/bed/beacon centerX={} platformY={} centerZ={}",
                    centerX, platformY, centerZ);
        });
    }

    @Unique
    private void calnotix$applyCameraStep(CameraStep step) {
        if (step.name().startsWith("shadow_resize_")) {
            Window window = ((Minecraft) (Object) this).getWindow();
            int width = step.name().endsWith("_small") ? 768 : 854;
            int height = step.name().endsWith("_small") ? 432 : 480;
            if (window.getWidth() != width || window.getHeight() != height) {
                window.setWindowed(width, height);
                Renderer.scheduleSwapChainUpdate();
                Initializer.LOGGER.info("SHADOW_RESIZE_REQUEST step={} width={} height={}",
                        step.name(), width, height);
            }
        }
        if (step.name().startsWith("shadow_scene_") && !this.calnotix$shadowScenePlaced) {
            this.calnotix$shadowScenePlaced = true;
        }
        // The wall is placed once, on step 04_solid_occlusion. It is restored on the first later
        // step with any other name. Both flags only ever turn true, so the wall goes up and comes
        // down at most once per client instance.
        if ("cloud_direction_acceptance".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind"))
                || "cloud_binary".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind"))) {
            if ("04_solid_occlusion".equals(step.name()) && !this.calnotix$cloudWallPlaced) {
                this.calnotix$cloudWallPlaced = true;
                this.calnotix$cloudProbeWall(true);
            } else if (this.calnotix$cloudWallPlaced && !this.calnotix$cloudWallRestored
                    && !"04_solid_occlusion".equals(step.name())) {
                this.calnotix$cloudWallRestored = true;
                this.calnotix$cloudProbeWall(false);
            }
        }
        // This only logs the value the step would request. No cloud state is changed.
        if ("cloud_control".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind"))
                || "sky_celestial_stock".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind"))
                || "shadow_receiver_regression".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind"))
                || "cloud_direction_acceptance".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind"))) {
            boolean enabled = !"11_stock_world".equals(step.name()) && !step.name().startsWith("stock_");
            Initializer.LOGGER.info("CLOUD_STOCK_TOGGLE ignored=builtin_shader_loader_removed requested={}",
                    enabled);
        }

        double x = this.calnotix$devCameraBaseX + step.offsetX();
        double y = this.calnotix$devCameraBaseY + step.offsetY();
        double z = this.calnotix$devCameraBaseZ + step.offsetZ();

        // Setting the previous-tick fields to the same values keeps partial-tick interpolation
        // from blending in the old pose. The rendered frame then shows exactly this step's
        // position and rotation.
        this.player.setPos(x, y, z);
        this.player.xOld = x;
        this.player.yOld = y;
        this.player.zOld = z;
        this.player.xo = x;
        this.player.yo = y;
        this.player.zo = z;
        this.player.setYRot(step.yaw());
        this.player.setXRot(step.pitch());
        this.player.yRotO = step.yaw();
        this.player.xRotO = step.pitch();
        this.player.setYHeadRot(step.yaw());
        this.player.yHeadRotO = step.yaw();
        this.player.setYBodyRot(step.yaw());
        this.player.yBodyRotO = step.yaw();

        // World state is applied after the pose, so a dimension step can teleport the server
        // player to its own target.
        this.calnotix$applyCameraSequenceWorldState(step);
        GuiFinalAudit.step(step.name());
    }

    /**
     * The wall is 7 wide (dx 6..12) and 11 tall, in one z plane. With base (0, 100, 0) it covers x
     * 6..12, y 75..85, z 16. The saved originals are only read and written on the server thread.
     */
    @Unique
    private void calnotix$cloudProbeWall(boolean place) {
        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null || this.level == null) return;
        ResourceKey<Level> dimension = this.level.dimension();
        int x = (int) Math.floor(this.calnotix$devCameraBaseX);
        int y = (int) Math.floor(this.calnotix$devCameraBaseY) - 25;
        int z = (int) Math.floor(this.calnotix$devCameraBaseZ) + 16;
        server.execute(() -> {
            ServerLevel world = server.getLevel(dimension);
            if (world == null) return;
            if (place) {
                for (int dx = 6; dx <= 12; dx++) for (int dy = 0; dy <= 10; dy++) {
                    BlockPos pos = new BlockPos(x + dx, y + dy, z);
                    // The original state is saved before it is overwritten, so that restoring
                    // replays it. The log then reports 77 after placing and 0 after restoring.
                    this.calnotix$cloudWallOriginal.put(pos, world.getBlockState(pos));
                    world.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
                }
            } else {
                this.calnotix$cloudWallOriginal.forEach((pos, state) -> world.setBlock(pos, state, 3));
                this.calnotix$cloudWallOriginal.clear();
            }
            Initializer.LOGGER.info("CLOUD_PROBE_WALL placed={} originalBlocks={}", place, this.calnotix$cloudWallOriginal.size());
        });
    }

    @Unique
    private void calnotix$applyCameraSequenceWorldState(CameraStep step) {
        // A step with no day time (negative), no weather and no dimension touches neither the
        // client nor the server.
        if (step.dayTime() < 0L && step.weather().isEmpty() && step.dimension().isEmpty()) {
            return;
        }
        // The client level is updated at once. This also queues a server task for the current
        // dimension, which runs before the task below.
        this.calnotix$holdCameraSequenceWorldState(step);
        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null || this.level == null) {
            return;
        }

        server.execute(() -> {
            // An unrecognised or empty dimension gives null. The current dimension is then used
            // and no teleport happens.
            ResourceKey<Level> dimension = this.calnotix$dimensionKey(step.dimension());
            ServerLevel world = dimension == null ? server.getLevel(this.level.dimension()) : server.getLevel(dimension);
            if (world != null) {
                if (dimension != null) {
                    DimensionTarget target = this.calnotix$dimensionTarget(step.dimension());
                    this.calnotix$prepareDimensionTarget(world, target);
                    // The player is teleported only when a server player matches the client
                    // player's UUID.
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(this.player.getUUID());
                    if (serverPlayer != null) {
                        serverPlayer.teleportTo(world, target.x(), target.y(), target.z(), step.yaw(), step.pitch());
                        Initializer.LOGGER.info("DEV_DIMENSION_STEP requested={} actual={} x={} y={} z={} yaw={} pitch={}",
                                step.dimension(), world.dimension().location(), target.x(), target.y(), target.z(), step.yaw(), step.pitch());
                    }
                }
                this.calnotix$holdServerCameraSequenceWorldState(server, world, step);
            }
        });
    }

    /**
     * Writing the client level directly lets the next frame show the time and weather without
     * waiting for server sync. Weather strings other than clear, rain or thunder leave the weather
     * as it is.
     */
    @Unique
    private void calnotix$holdCameraSequenceWorldState(CameraStep step) {
        if (this.level == null) {
            return;
        }

        if (step.dayTime() >= 0L) {
            this.level.setDayTime(step.dayTime());
        }

        switch (step.weather()) {
            case "clear" -> {
                this.level.setRainLevel(0.0F);
                this.level.setThunderLevel(0.0F);
            }
            case "rain" -> {
                this.level.setRainLevel(1.0F);
                this.level.setThunderLevel(0.0F);
            }
            case "thunder" -> {
                this.level.setRainLevel(1.0F);
                this.level.setThunderLevel(1.0F);
            }
            default -> {
            }
        }

        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null) {
            return;
        }

        server.execute(() -> {
            ServerLevel world = server.getLevel(this.level.dimension());
            if (world != null) {
                this.calnotix$holdServerCameraSequenceWorldState(server, world, step);
            }
        });
    }

    @Unique
    private void calnotix$holdServerCameraSequenceWorldState(MinecraftServer server, ServerLevel world, CameraStep step) {
        if (Boolean.getBoolean("calnotix.devCloudSuppressMobLoot")) {
            // Null means the original has not been captured yet. The first value read is kept
            // across later steps, even though the rule is then forced off each time.
            if (this.calnotix$cloudOriginalMobLoot == null) {
                this.calnotix$cloudOriginalMobLoot = world.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT);
                Initializer.LOGGER.info("CLOUD_PROBE_MOB_LOOT temporaryDisable original={}", this.calnotix$cloudOriginalMobLoot);
            }
            world.getGameRules().getRule(GameRules.RULE_DOMOBLOOT).set(false, server);
        }
        if (step.dayTime() >= 0L) {
            // Freezing the daylight cycle and random ticking keeps the day time that was set from
            // drifting between steps.
            world.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
            world.getGameRules().getRule(GameRules.RULE_RANDOMTICKING).set(0, server);
            world.setDayTime(step.dayTime());
        }

        switch (step.weather()) {
            // The arguments are clear time, weather time, raining and thundering. 6000 ticks is
            // five minutes at 20 ticks per second.
            case "clear" -> world.setWeatherParameters(6000, 0, false, false);
            case "rain" -> world.setWeatherParameters(0, 6000, true, false);
            case "thunder" -> world.setWeatherParameters(0, 6000, true, true);
            default -> {
            }
        }
    }

    @Unique
    private ResourceKey<Level> calnotix$dimensionKey(String dimension) {
        // Only these three ids are mapped. Anything else, including the empty default, returns
        // null.
        return switch (dimension) {
            case "minecraft:overworld" -> Level.OVERWORLD;
            case "minecraft:the_nether" -> Level.NETHER;
            case "minecraft:the_end" -> Level.END;
            default -> null;
        };
    }

    @Unique
    private DimensionTarget calnotix$dimensionTarget(String dimension) {
        // When the performance probe is on, the entities, water and forest scenes share one fixed
        // overworld spot. Other scenes start 12 blocks above the camera base.
        if (PerformanceProbe.ENABLED && dimension.equals("minecraft:overworld")) {
            String scene = PerformanceScene.scene();
            if (scene.equals("entities") || scene.equals("water") || scene.equals("forest")) {
                return new DimensionTarget(-400.0, 113.0, 140.0);
            }
            return new DimensionTarget(
                    this.calnotix$devCameraBaseX,
                    this.calnotix$devCameraBaseY + 12.0,
                    this.calnotix$devCameraBaseZ
            );
        }

        return switch (dimension) {
            // The .5 offsets put the player in the middle of a block.
            case "minecraft:the_nether" -> new DimensionTarget(0.5, 80.0, 0.5);
            case "minecraft:the_end" -> new DimensionTarget(100.5, 70.0, 0.5);
            default -> new DimensionTarget(
                    this.calnotix$devCameraBaseX,
                    this.calnotix$devCameraBaseY,
                    this.calnotix$devCameraBaseZ
            );
        };
    }

    @Unique
    private void calnotix$prepareDimensionTarget(ServerLevel world, DimensionTarget target) {
        // This builds a 9x9 stone floor one block below the target, with 5 blocks of air above it.
        // For target y 80 the floor is at 79 and the air runs from 80 to 84.
        int centerX = (int) Math.floor(target.x());
        int platformY = (int) Math.floor(target.y()) - 1;
        int centerZ = (int) Math.floor(target.z());

        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                world.setBlock(new BlockPos(centerX + dx, platformY, centerZ + dz), Blocks.STONE.defaultBlockState(), 3);
                for (int dy = 1; dy <= 5; dy++) {
                    world.setBlock(new BlockPos(centerX + dx, platformY + dy, centerZ + dz), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        if (Boolean.getBoolean("calnotix.devClosureDimensions")) {
            // Pillars stand 3 blocks south, west and north of the center, but not east. Each has
            // redstone at the bottom, two stone blocks, and gold at the top.
            for (int[] offset : new int[][] {{0, 3}, {-3, 0}, {0, -3}}) {
                for (int dy = 1; dy <= 4; dy++) {
                    world.setBlock(new BlockPos(centerX + offset[0], platformY + dy, centerZ + offset[1]),
                            (dy == 4 ? Blocks.GOLD_BLOCK : dy == 1 ? Blocks.REDSTONE_BLOCK : Blocks.STONE).defaultBlockState(), 3);
                }
            }
        }
    }

    @Unique
    private void calnotix$recordCameraStep(CameraStep step) {
        // The capture step must already have written the PNG for this step. If it is missing, an
        // IOException is thrown and the step is only logged as a warning.
        Path outputDir = Path.of(System.getProperty("calnotix.dev.debugCameraSequenceDir", "run/camera-sequence"));
        try {
            Path file = outputDir.resolve(step.name() + ".png");
            if (!Files.isRegularFile(file)) {
                throw new IOException("safe capture acknowledgement arrived without output file: " + file);
            }
            // The image is read and closed right away. This only checks that the file decodes.
            NativeImage image = NativeImage.read(Files.newInputStream(file));
            if (image != null) {
                image.close();
            }

            Vector3f look = ((Minecraft) (Object) this).gameRenderer.getMainCamera().getLookVector();
            Initializer.LOGGER.info(
                    "Dev camera sequence capture step={} file={} source=swapchain cameraX={} cameraY={} cameraZ={} yaw={} pitch={} look=({},{},{})",
                    step.name(),
                    file,
                    this.player.getX(),
                    this.player.getY(),
                    this.player.getZ(),
                    this.player.getYRot(),
                    this.player.getXRot(),
                    look.x(),
                    look.y(),
                    look.z()
            );
            if (this.level != null) {
                // BlockPos.containing floors the eye position to find the block the camera is
                // inside.
                BlockPos cameraBlockPos = BlockPos.containing(this.player.getX(), this.player.getEyeY(), this.player.getZ());
                Initializer.LOGGER.info("Dev camera sequence block step={} eyeBlock={} blockAtEye={} fluidAtEye={} rain={} thunder={} dayTime={} cameraPosition={}",
                        step.name(), cameraBlockPos,
                        this.level.getBlockState(cameraBlockPos).getBlock().builtInRegistryHolder().key().location(),
                        this.level.getFluidState(cameraBlockPos).getType(),
                        this.level.getRainLevel(1.0F), this.level.getThunderLevel(1.0F),
                        this.level.getDayTime(), this.player.getEyePosition(1.0F));
            }
            GuiFinalAudit.capture(outputDir, step.name());
        } catch (Exception exception) {
            Initializer.LOGGER.warn("Dev camera sequence capture failed for step {}", step.name(), exception);
        }
    }

    @Unique
    private record DimensionTarget(double x, double y, double z) {
    }

    /**
     * A dayTime of -1 and empty weather or dimension strings mean the step leaves that part of the
     * world unchanged.
     */
    private record CameraStep(String name, float yaw, float pitch, double offsetX, double offsetY, double offsetZ,
                              long dayTime, String weather, String dimension) {
        private CameraStep(String name, float yaw, float pitch, double offsetX, double offsetY, double offsetZ,
                           long dayTime, String weather) {
            this(name, yaw, pitch, offsetX, offsetY, offsetZ, dayTime, weather, "");
        }

        private CameraStep(String name, float yaw, float pitch, double offsetX, double offsetY, double offsetZ) {
            this(name, yaw, pitch, offsetX, offsetY, offsetZ, -1L, "", "");
        }
    }

    // Skips the write to noRender in setScreen, so the flag keeps its value.
    @Redirect(method = "setScreen", at = @At(value = "FIELD", target = "Lnet/minecraft/client/Minecraft;noRender:Z", opcode = 181))
    private void keepVar(Minecraft instance, boolean value) {}
}
