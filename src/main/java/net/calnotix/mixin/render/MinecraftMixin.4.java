package net.calnotix.mixin.render;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.calnotix.Initializer;
import net.calnotix.dev.DevCameraCaptureHandoff;
import net.calnotix.dev.GuiFinalAudit;
import net.calnotix.dev.PerformanceProbe;
import net.calnotix.dev.PerformanceScene;
import net.calnotix.render.vertex.TerrainBuilder;
import net.calnotix.vulkan.Renderer;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    @Unique private boolean calnotix$devCameraSequenceLogged;
    @Unique private boolean calnotix$devCameraSequenceInitialized;
    @Unique private boolean calnotix$devCameraSequenceFinished;
    @Unique private boolean calnotix$devCameraSequenceRespawnRequested;
    @Unique private int calnotix$devCameraSequenceTicks;
    /**
     * A value of -1 means no step has been started, applied or timed yet.
     */
    @Unique private int calnotix$devCameraSequenceStep = -1;
    @Unique private int calnotix$devCameraSequenceAppliedStep = -1;
    @Unique private int calnotix$devCameraSequenceTimedStep = -1;
    @Unique private long calnotix$devCameraSequenceStepStartedNs;
    @Unique private int calnotix$devCameraSequenceStepTicks;
    @Unique private int calnotix$devCameraSequenceChunkWaitTicks;
    @Unique private CameraStep calnotix$devCameraSequencePendingCapture;
    @Unique private int calnotix$devCameraSequencePendingCaptureTicks;
    @Unique private long calnotix$devCameraSequencePendingCaptureFrameSerial;
    @Unique private long calnotix$devCameraSequencePendingCaptureRequestId;
    @Unique private String calnotix$cloudControlPack;
    @Unique private Boolean calnotix$cloudOriginalPauseOnFocusLoss;
    @Unique private int calnotix$devCameraSequenceExitState;
    @Unique private int calnotix$devCameraSequenceExitTicks;
    @Unique private double calnotix$devCameraBaseX;
    @Unique private double calnotix$devCameraBaseY;
    @Unique private double calnotix$devCameraBaseZ;
    /**
     * Volatile because the flag can be written outside the client tick thread.
     */
    @Unique private volatile boolean calnotix$devEntityOcclusionSceneReady;


    @Shadow public boolean noRender;
    @Shadow @Final public Options options;
    @Shadow public ClientLevel level;

    @Shadow public Screen screen;

    @Shadow public LocalPlayer player;

    /**
     * Shorter constructors default the dimension and weather to "" and the day time to -1. An
     * empty dimension keeps the current dimension.
     */
    private record CameraStep(
            String name,
            float yaw,
            float pitch,
            double offsetX,
            double offsetY,
            double offsetZ,
            long dayTime,
            String weather,
            String dimension
    ) {
        private CameraStep(String name, float yaw, float pitch, double offsetX, double offsetY, double offsetZ, long dayTime, String weather) {
            this(name, yaw, pitch, offsetX, offsetY, offsetZ, dayTime, weather, "");
        }

        private CameraStep(String name, float yaw, float pitch, double offsetX, double offsetY, double offsetZ) {
            this(name, yaw, pitch, offsetX, offsetY, offsetZ, -1L, "", "");
        }
    }

    /**
     * Runs at the end of every client tick as a state machine. It handles screens first, then a
     * pending capture, then one-time setup, then advances the current step.
     */
    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$debugCameraSequence(boolean renderLevel, CallbackInfo ci) {
        boolean enabled = calnotix$devFeaturesEnabled() && Boolean.getBoolean("calnotix.dev.debugCameraSequence");
        if (!enabled) {
            return;
        }

        // This runs once. The original pause-on-focus-loss value is kept, and the option is turned
        // off so losing focus does not open a pause screen mid-sequence.
        if (!this.calnotix$devCameraSequenceLogged) {
            this.calnotix$cloudOriginalPauseOnFocusLoss = this.options.pauseOnLostFocus;
            this.options.pauseOnLostFocus = false;
            this.calnotix$devCameraSequenceLogged = true;
            Initializer.LOGGER.info("Dev camera sequence requested via {}", "calnotix.dev.debugCameraSequence");
        }

        // A pause screen is closed unless the GUI audit is running. The settle count restarts
        // because the closed screen may still be in the next frame.
        if (this.screen instanceof PauseScreen && !GuiFinalAudit.active()) {
            this.setScreen(null);
            this.calnotix$devCameraSequenceStepTicks = 0;
            return;
        }

        // Respawn is requested at most once per run, but the death screen is closed on every tick
        // it appears.
        if (this.screen instanceof DeathScreen && this.player != null) {
            if (!this.calnotix$devCameraSequenceRespawnRequested) {
                this.calnotix$devCameraSequenceRespawnRequested = true;
                Initializer.LOGGER.info("Dev camera sequence found DeathScreen; requesting client respawn once");
                this.player.respawn();
            }
            this.setScreen(null);
            this.calnotix$devCameraSequenceStepTicks = 0;
            return;
        }

        // Once finished, only the exit state machine runs.
        if (this.calnotix$devCameraSequenceFinished) {
            this.calnotix$handleCameraSequenceExit();
            return;
        }

        if (this.level == null || this.player == null || this.noRender || (this.screen != null && !GuiFinalAudit.active())) {
            return;
        }

        if (this.calnotix$devCameraSequencePendingCapture != null) {
            CameraStep pendingStep = this.calnotix$devCameraSequencePendingCapture;

            // Dimension steps are applied only once per step, so the pending phase re-pins yaw,
            // pitch and head yaw every tick. Setting the previous-tick values as well stops
            // interpolation from blending toward the old angles in the captured frame.
            if (!pendingStep.dimension().isEmpty()) {
                this.player.setYRot(pendingStep.yaw());
                this.player.yRotO = pendingStep.yaw();
                this.player.setXRot(pendingStep.pitch());
                this.player.xRotO = pendingStep.pitch();
                this.player.setYHeadRot(pendingStep.yaw());
                this.player.yHeadRotO = pendingStep.yaw();
            }
            if (System.getProperty("calnotix.dev.debugCameraSequenceKind", "").startsWith("shadow_receiver_")
                    || System.getProperty("calnotix.dev.debugCameraSequenceKind", "").startsWith("sky_celestial")) {
                this.calnotix$applyCameraStep(pendingStep);
            }
            this.calnotix$holdCameraSequenceWorldState(pendingStep);
            this.calnotix$devCameraSequencePendingCaptureTicks++;
            GuiFinalAudit.consecutivePause(this.calnotix$devCameraSequencePendingCaptureTicks);
            long renderedFrames = this.calnotix$devCameraSequencePendingCaptureTicks;
            if ("11_stock_world".equals(pendingStep.name())
                    || pendingStep.name().startsWith("stock_")) {
                if (("cloud_control".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind"))
                        || "sky_celestial_stock".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind"))
                        || "shadow_receiver_regression".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind"))
                        || "cloud_direction_acceptance".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind")))) {
                    renderedFrames = this.calnotix$devCameraSequencePendingCaptureTicks;
                }
            }
            if (renderedFrames < this.calnotix$cameraSequenceCaptureDelayTicks()) {
                return;
            }

            // A request id of 0 means no capture has been requested for this step yet. The request
            // is issued once, and later ticks poll its status. The renderer-unavailable path marks
            // the sequence finished without starting the exit states.
            if (this.calnotix$devCameraSequencePendingCaptureRequestId == 0L) {
                Path outputDir = Path.of(System.getProperty("calnotix.dev.debugCameraSequenceDir", "run/camera-sequence"));
                Renderer renderer = Renderer.getInstance();
                if (renderer == null) {
                    Initializer.LOGGER.error("Dev camera sequence capture failed step={} reason=renderer_unavailable", pendingStep.name());
                    this.calnotix$devCameraSequenceFinished = true;
                    return;
                }
                this.calnotix$devCameraSequencePendingCaptureRequestId =
                        renderer.requestDevCameraCapture(outputDir, pendingStep.name());
                Initializer.LOGGER.info("Dev camera sequence capture request step={} requestId={} safeBoundary=pre_present",
                        pendingStep.name(), this.calnotix$devCameraSequencePendingCaptureRequestId);
                return;
            }

            Renderer renderer = Renderer.getInstance();
            DevCameraCaptureHandoff.Status captureStatus = renderer == null
                    ? DevCameraCaptureHandoff.Status.FAILED
                    : renderer.devCameraCaptureStatus(this.calnotix$devCameraSequencePendingCaptureRequestId);
            if (captureStatus == DevCameraCaptureHandoff.Status.PENDING) {
                return;
            }
            // Any status other than PENDING or COMPLETED ends the whole sequence, including FAILED
            // when no renderer exists. The step is not recorded.
            if (captureStatus != DevCameraCaptureHandoff.Status.COMPLETED) {
                Initializer.LOGGER.error("Dev camera sequence capture failed step={} requestId={} status={}; sequence will not count this as PASS",
                        pendingStep.name(), this.calnotix$devCameraSequencePendingCaptureRequestId, captureStatus);
                this.calnotix$devCameraSequenceFinished = true;
                if (Boolean.getBoolean("calnotix.dev.debugCameraSequenceExit")) {
                    this.calnotix$beginCameraSequenceExit();
                }
                return;
            }
            // After recording a successful capture, every capture field is cleared and the step
            // index advances. The applied step is reset to -1 so the next step is applied on its
            // first tick.
            this.calnotix$recordCameraStep(pendingStep);
            this.calnotix$devCameraSequencePendingCapture = null;
            this.calnotix$devCameraSequencePendingCaptureTicks = 0;
            this.calnotix$devCameraSequencePendingCaptureFrameSerial = 0L;
            this.calnotix$devCameraSequencePendingCaptureRequestId = 0L;
            this.calnotix$devCameraSequenceStep++;
            this.calnotix$devCameraSequenceAppliedStep = -1;
            this.calnotix$devCameraSequenceStepTicks = 0;
            this.calnotix$devCameraSequenceChunkWaitTicks = 0;
            return;
        }

        // The initial delay counts only ticks that passed the world, player and screen checks
        // above.
        this.calnotix$devCameraSequenceTicks++;
        if (this.calnotix$devCameraSequenceTicks < this.calnotix$cameraSequenceInitialDelayTicks()) {
            return;
        }

        // One-time setup. The base position is taken from the player at this moment, before any
        // step moves the player.
        if (!this.calnotix$devCameraSequenceInitialized) {
            this.calnotix$configureValidationWorldSafety();
            this.calnotix$devCameraSequenceInitialized = true;
            ((Minecraft) (Object) this).mouseHandler.releaseMouse();
            this.calnotix$devCameraBaseX = this.player.getX();
            this.calnotix$devCameraBaseY = this.player.getY();
            this.calnotix$devCameraBaseZ = this.player.getZ();
            // Only this read trims and lowercases the kind. The checks in the pending-capture
            // phase compare the raw property value, so case or spaces there change behaviour.
            String sequenceKind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
                    .trim().toLowerCase(Locale.ROOT);
            if ("water_surface_natural".equals(sequenceKind)) {
                Initializer.LOGGER.warn("Natural water camera fixtures are not part of the stock renderer validation harness");
            }
            if ("world_cleanup".equals(sequenceKind)) {
                this.calnotix$cleanupValidationWorld();
            }
            if ("world_cleanup_verify".equals(sequenceKind)) {
                MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
                // This runs on the server thread and join blocks the client tick until it
                // finishes. It checks x -308..-302 and y 70..80 at z 160, which is 7 × 11 = 77
                // positions. So "expected=77" means every one of them is air.
                server.submit(() -> {
                    int air = 0;
                    for (int x = -308; x <= -302; x++) for (int y = 70; y <= 80; y++) {
                        if (server.overworld().getBlockState(new BlockPos(x, y, 160)).isAir()) air++;
                    }
                    Initializer.LOGGER.info("DEV_WORLD_CLEANUP_VERIFY air={} expected=77 doMobLoot={}",
                            air, server.overworld().getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT));
                }).join();
            }
            if ("cloud_control".equals(sequenceKind)
                    || "sky_celestial_stock".equals(sequenceKind)
                    || "shadow_receiver_regression".equals(sequenceKind)
                    || "cloud_direction_acceptance".equals(sequenceKind)) {
                this.calnotix$cloudControlPack = "";
            }
            if ("entity".equals(sequenceKind) || "entity_occlusion".equals(sequenceKind)
                    || "block_entities".equals(sequenceKind)
                    || "block_entity".equals(sequenceKind)
                    || "beacon".equals(sequenceKind)) {
                // Entity and block-entity kinds raise the base position by 12 blocks.
                this.calnotix$devCameraBaseY += 12.0D;
            }
            this.calnotix$devCameraSequenceStep = 0;
            this.calnotix$devCameraSequenceStepTicks = 0;
            Initializer.LOGGER.info(
                    "Dev camera sequence base position x={} y={} z={}",
                    this.calnotix$devCameraBaseX,
                    this.calnotix$devCameraBaseY,
                    this.calnotix$devCameraBaseZ
            );
            // The scenes are prepared once, in this order, after the base position is fixed.
            this.calnotix$requestCameraSequenceEntity();
            this.calnotix$prepareEntityOcclusionScene();
            this.calnotix$prepareCloudOcclusionScene();
            this.calnotix$prepareLightingWallScene();
            this.calnotix$prepareWaterScene();
            this.calnotix$prepareBlockEntityScene();
            this.calnotix$prepareWeatherScene();
        }

        CameraStep[] steps = this.calnotix$cameraSequenceSteps();
        // Names are comma-separated and matched exactly, without trimming, so "a, b" does not
        // match step "b". The filtered array keeps the sequence order, and the step index refers
        // to the filtered array. It is rebuilt every tick.
        String selectedSteps = System.getProperty("calnotix.dev.debugCameraSteps", "");
        if (!selectedSteps.isBlank()) {
            Set<String> names = Set.of(selectedSteps.split(","));
            steps = Arrays.stream(steps)
                    .filter(s -> names.contains(s.name()))
                    .toArray(CameraStep[]::new);
            if (steps.length == 0) throw new IllegalArgumentException("No camera steps matched " + selectedSteps);
        }
        // In hold mode the last step is re-applied every tick and the sequence never finishes.
        // Otherwise it finishes once, and exit starts only if requested.
        if (this.calnotix$devCameraSequenceStep >= steps.length) {
            if (Boolean.getBoolean("calnotix.dev.debugCameraSequenceHold") && steps.length > 0) {
                this.calnotix$applyCameraStep(steps[steps.length - 1]);
                return;
            }
            this.calnotix$devCameraSequenceFinished = true;
            Initializer.LOGGER.info("Dev camera sequence finished after {} captures", steps.length);
            if (Boolean.getBoolean("calnotix.performance.verifyBlockAttributes")) {
                Initializer.LOGGER.info("BLOCK_ATTRIBUTE_PARITY verifiedQuads={}",
                    TerrainBuilder.verifiedBlockAttributeQuads());
            }
            if (Boolean.getBoolean("calnotix.dev.debugCameraSequenceExit")) {
                this.calnotix$beginCameraSequenceExit();
            }
            return;
        }
        // While a probe measurement is running, the sequence neither applies nor times a step.
        if (PerformanceProbe.measuring() && !PerformanceProbe.complete()) return;

        CameraStep step = steps[this.calnotix$devCameraSequenceStep];
        // The start time is taken once per step index. Closing a pause screen resets the settle
        // ticks but not this time.
        if (this.calnotix$devCameraSequenceTimedStep != this.calnotix$devCameraSequenceStep) {
            this.calnotix$devCameraSequenceTimedStep = this.calnotix$devCameraSequenceStep;
            this.calnotix$devCameraSequenceStepStartedNs = System.nanoTime();
        }
        PerformanceScene.step(step.name());
        // Steps without a dimension are re-applied and their world state is held every tick.
        // Dimension steps are applied once per step index.
        if (step.dimension().isEmpty()
                || this.calnotix$devCameraSequenceAppliedStep != this.calnotix$devCameraSequenceStep) {
            this.calnotix$applyCameraStep(step);
            this.calnotix$devCameraSequenceAppliedStep = this.calnotix$devCameraSequenceStep;
        }
        if (step.dimension().isEmpty()) {
            this.calnotix$holdCameraSequenceWorldState(step);
        }

        if (!this.calnotix$cameraSequenceStepReady(step)) {
            return;
        }

        // Resetting the step ticks means the settle count starts only once chunk builds are idle
        // or the wait bound is hit.
        if (Boolean.getBoolean("calnotix.dev.debugCameraSequenceWaitForChunks")
                && !this.calnotix$cameraSequenceChunkWaitComplete()) {
            this.calnotix$devCameraSequenceStepTicks = 0;
            return;
        }
        // With probing on, a step waits for its scene to be ready, then arms the probe and waits
        // for it to complete.
        if (PerformanceProbe.ENABLED) {
            if (!PerformanceScene.ready()) return;
            PerformanceProbe.arm(step.name());
            if (!PerformanceProbe.complete()) return;
        }
        // The minimum settle time is in milliseconds, and 0 disables it. For example, 500 becomes
        // 500_000_000 ns measured from the step's start time.
        if (System.nanoTime() - this.calnotix$devCameraSequenceStepStartedNs
                < Long.getLong("calnotix.devCameraSequenceMinimumSettleMs", 0L) * 1_000_000L) return;
        // Only ticks that pass every gate above count toward settling.
        this.calnotix$devCameraSequenceStepTicks++;
        if (this.calnotix$devCameraSequenceStepTicks < this.calnotix$cameraSequenceSettleTicks()) {
            return;
        }
        // The frame serial is stored for logging. The capture delay is counted in pending-phase
        // ticks.
        this.calnotix$devCameraSequencePendingCapture = step;
        this.calnotix$devCameraSequencePendingCaptureTicks = 0;
        this.calnotix$devCameraSequencePendingCaptureFrameSerial = Renderer.getInstance().getFrameSerial();
        this.calnotix$devCameraSequencePendingCaptureRequestId = 0L;
        Initializer.LOGGER.info(
                "Dev camera sequence scheduled capture step={} frameSerial={} after rendered frame delay={}",
                step.name(),
                this.calnotix$devCameraSequencePendingCaptureFrameSerial,
                this.calnotix$cameraSequenceCaptureDelayTicks()
        );
    }

    @Unique
    private boolean calnotix$cameraSequenceStepReady(CameraStep step) {
        // Entity occlusion and entity shadow steps wait for the scene-ready flag, which is
        // volatile because another thread may set it.
        if (("entity_occlusion".equals(step.name()) || step.name().startsWith("entity_shadow_"))
                && !this.calnotix$devEntityOcclusionSceneReady) {
            return false;
        }

        if (step.dimension().isEmpty()) {
            return true;
        }
        if (this.level == null) {
            return false;
        }

        String currentDimension = this.level.dimension().location().toString();
        // The scope string is only logged. Readiness depends solely on the current dimension id
        // matching the step.
        String expectedScope = switch (step.dimension()) {
            case "minecraft:the_nether" -> "world-1";
            case "minecraft:the_end" -> "world1";
            default -> "world0";
        };
        boolean ready = step.dimension().equals(currentDimension);
        // Logging is tied to zero step ticks, so it repeats while later gates keep the count at
        // zero.
        if (ready && this.calnotix$devCameraSequenceStepTicks == 0) {
            Initializer.LOGGER.info(
                    "Dev camera sequence dimension ready step={} dimension={} scope={}",
                    step.name(),
                    currentDimension,
                    expectedScope
            );
        }
        return ready;
    }

    @Unique
    private boolean calnotix$cameraSequenceChunkWaitComplete() {
        // The completion message is logged only if at least one tick was spent waiting.
        boolean chunkIdle = this.calnotix$chunkBuildsIdle();
        if (chunkIdle) {
            if (this.calnotix$devCameraSequenceChunkWaitTicks > 0) {
                Initializer.LOGGER.info(
                        "Dev camera sequence chunk wait complete ticks={} chunkBuildIdle=true",
                        this.calnotix$devCameraSequenceChunkWaitTicks
                );
            }
            return true;
        }

        this.calnotix$devCameraSequenceChunkWaitTicks++;
        // A bound of 0 waits without limit. With 200, the wait gives up on the 200th non-idle tick
        // and the step proceeds. The count is reset only when the step advances.
        int maxTicks = this.calnotix$getIntProperty("calnotix.dev.debugCameraSequenceWaitMaxTicks", 0);
        if (maxTicks > 0 && this.calnotix$devCameraSequenceChunkWaitTicks >= maxTicks) {
            Initializer.LOGGER.info(
                    "Dev camera sequence chunk wait bounded ticks={} chunkBuildIdle=false",
                    this.calnotix$devCameraSequenceChunkWaitTicks
            );
            return true;
        }
        return false;
    }

    @Unique
    private void calnotix$beginCameraSequenceExit() {
        // Starting the exit is idempotent; only state 0 moves to 1, the quiesce state.
        if (this.calnotix$devCameraSequenceExitState != 0) {
            return;
        }
        this.calnotix$devCameraSequenceExitState = 1;
        this.calnotix$devCameraSequenceExitTicks = 0;
        Initializer.LOGGER.info("Dev camera sequence exit requested via {}", "calnotix.dev.debugCameraSequenceExit");
        Initializer.LOGGER.info("Dev camera sequence capture done; entering quiesce before world disconnect");
    }

    @Unique
    private void calnotix$handleCameraSequenceExit() {
        // States 0 and 4 are inert, and nothing runs once the exit property is cleared.
        if (!Boolean.getBoolean("calnotix.dev.debugCameraSequenceExit")
                || this.calnotix$devCameraSequenceExitState == 4
                || this.calnotix$devCameraSequenceExitState == 0) {
            return;
        }
        this.calnotix$devCameraSequenceExitTicks++;

        switch (this.calnotix$devCameraSequenceExitState) {
            case 1 -> this.calnotix$handleCameraSequenceQuiesce();
            case 2 -> this.calnotix$handleCameraSequenceDisconnect();
            // The state becomes 4 before stop() so a later tick cannot stop twice. The process
            // then exits with status 0 unless normal shutdown is requested.
            case 3 -> {
                this.calnotix$devCameraSequenceExitState = 4;
                Initializer.LOGGER.info("Dev camera sequence client stop requested after clean world disconnect");
                ((Minecraft) (Object) this).stop();
                if (Boolean.getBoolean("calnotix.devCameraSequenceNormalShutdown")) {
                    Initializer.LOGGER.info("Dev camera sequence normal shutdown selected; returning to client lifecycle");
                } else {
                    Initializer.LOGGER.info("Dev camera sequence process exit requested after client stop");
                    System.exit(0);
                }
            }
        }
    }

}
