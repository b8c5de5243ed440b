package net.calnotix.mixin.render;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.DatapackLoadFailureScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.validation.ContentValidationException;
import net.calnotix.Initializer;
import net.calnotix.dev.TextureParityProbe;
import net.calnotix.dev.VisualRecoveryProbe;
import net.calnotix.render.chunk.WorldRenderer;
import net.calnotix.render.chunk.build.task.TaskDispatcher;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    /**
     * Read once when the class loads, so changing the property or the environment variable later
     * has no effect. Either source alone enables the dev features.
     */
    @Unique private static final boolean CALNOTIX_DEV_FEATURES_ENABLED =
            Boolean.getBoolean("calnotix.devMode") ||
                    Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_MODE"));
    /**
     * 1 and 2 mean a load is pending, 3 means the world loaded and 4 means it failed. Only 3 and 4
     * are set in the code shown here.
     */
    @Unique private int calnotix$devAutoLoadState = 0;
    @Unique private boolean calnotix$devAutoLoadSuccessLogged;
    @Unique private boolean calnotix$devAutoLoadFailureLogged;
    @Unique private String calnotix$devAutoLoadRequestedWorld;
    @Unique private String calnotix$devAutoLoadActualWorld;
    /**
     * Volatile because the mob-loot restore lambda reads it on the server thread, while the client
     * thread holds the reference.
     */
    @Unique private volatile Boolean calnotix$cloudOriginalMobLoot;
    @Unique private Boolean calnotix$cloudOriginalPauseOnFocusLoss;
    @Unique private MinecraftServer calnotix$disconnectingDevServer;
    /**
     * 2 is set once the world disconnect has been requested, and 3 once the title screen has been
     * reached after that.
     */
    @Unique private int calnotix$devCameraSequenceExitState = 0;
    @Unique private int calnotix$devCameraSequenceExitTicks;
    @Unique private String calnotix$lastLoggedScreenClass;
    @Unique private boolean calnotix$lastLoggedOverlayPresent;

    @Shadow @Final public Options options;
    @Shadow @Final private LevelStorageSource levelSource;
    @Shadow public ClientLevel level;
    @Shadow public Screen screen;
    @Shadow @Nullable private Overlay overlay;
    @Shadow public LocalPlayer player;

    @Unique
    private void calnotix$handleCameraSequenceQuiesce() {
        // With the defaults of 60 and 240, the disconnect never happens before 60 ticks. It
        // happens as soon as chunk builds are idle, or at tick 240 even if builds are still
        // pending.
        int minTicks = this.calnotix$getIntProperty("calnotix.dev.debugCameraSequenceExitQuiesceTicks", 60);
        int maxTicks = this.calnotix$getIntProperty("calnotix.dev.debugCameraSequenceExitMaxQuiesceTicks", 240);
        boolean chunkIdle = this.calnotix$chunkBuildsIdle();
        if (this.calnotix$devCameraSequenceExitTicks < minTicks
                || (!chunkIdle && this.calnotix$devCameraSequenceExitTicks < maxTicks)) {
            return;
        }

        Initializer.LOGGER.info("Dev camera sequence quiesce complete ticks={} chunkBuildIdle={}",
                this.calnotix$devCameraSequenceExitTicks, chunkIdle);
        this.calnotix$devCameraSequenceExitState = 2;
        this.calnotix$devCameraSequenceExitTicks = 0;
        Initializer.LOGGER.info("Dev camera sequence world disconnect requested");
        MinecraftServer cloudServer = ((Minecraft) (Object) this).getSingleplayerServer();
        // Kept so the disconnect step can wait until this server's thread has ended before it
        // moves on.
        this.calnotix$disconnectingDevServer = cloudServer;
        if (cloudServer != null && this.calnotix$cloudOriginalMobLoot != null) {
            // join() blocks the client thread until the rule is restored on the server thread.
            // This means the restore finishes before the level is disconnected below.
            cloudServer.submit(() -> {
                cloudServer.overworld().getGameRules()
                        .getRule(GameRules.RULE_DOMOBLOOT)
                        .set(this.calnotix$cloudOriginalMobLoot, cloudServer);
                Initializer.LOGGER.info("CLOUD_PROBE_MOB_LOOT restored={}", this.calnotix$cloudOriginalMobLoot);
            }).join();
        }
        if (this.level != null) {
            this.level.disconnect();
        }
        this.clearLevel(new TitleScreen());
        // Restored only after the level is cleared, and only if an original value was recorded.
        if (this.calnotix$cloudOriginalPauseOnFocusLoss != null) {
            this.options.pauseOnLostFocus = this.calnotix$cloudOriginalPauseOnFocusLoss;
        }
    }

    @Unique
    private void calnotix$handleCameraSequenceDisconnect() {
        // An integrated server whose thread is still alive is still shutting down, so the step
        // waits for it.
        if (this.calnotix$disconnectingDevServer != null && this.calnotix$disconnectingDevServer.getRunningThread().isAlive()) {
            return;
        }
        if (!(this.screen instanceof TitleScreen)) {
            return;
        }
        int disconnectTicks = this.calnotix$getIntProperty("calnotix.dev.debugCameraSequenceExitDisconnectTicks", 60);
        if (this.calnotix$devCameraSequenceExitTicks < disconnectTicks) {
            return;
        }

        Initializer.LOGGER.info("Dev camera sequence title screen reached after world disconnect; scheduling client stop");
        this.calnotix$devCameraSequenceExitState = 3;
        this.calnotix$devCameraSequenceExitTicks = 0;
    }

    @Unique
    private boolean calnotix$chunkBuildsIdle() {
        // A missing renderer or dispatcher counts as idle, so the quiesce step cannot stall
        // waiting for one.
        WorldRenderer worldRenderer = WorldRenderer.getInstance();
        if (worldRenderer == null) {
            return true;
        }
        TaskDispatcher taskDispatcher = worldRenderer.getTaskDispatcher();
        return taskDispatcher == null || !taskDispatcher.hasPendingWork();
    }

    @Unique
    private int calnotix$getIntProperty(String property, int defaultValue) {
        // A blank or unset property gives the default. Negative numbers are clamped to 0, so "-5"
        // becomes 0, and text that is not a number logs a warning and falls back to the default.
        String value = System.getProperty(property, "").trim();
        if (value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException exception) {
            Initializer.LOGGER.warn("Invalid integer value '{}' for {}, using {}", value, property, defaultValue);
            return defaultValue;
        }
    }

    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$logActiveScreenState(boolean renderLevel, CallbackInfo ci) {
        if (!this.calnotix$devFeaturesEnabled()) {
            return;
        }

        String currentScreenClass = this.screen == null ? "null" : this.screen.getClass().getName();
        boolean overlayPresent = this.overlay != null;
        // The first tick always logs, because the last class is still null. After that a line is
        // logged only when the screen class or the overlay presence changes.
        if (!currentScreenClass.equals(this.calnotix$lastLoggedScreenClass)
                || overlayPresent != this.calnotix$lastLoggedOverlayPresent) {
            this.calnotix$lastLoggedScreenClass = currentScreenClass;
            this.calnotix$lastLoggedOverlayPresent = overlayPresent;
            Initializer.LOGGER.info("Active screen state screen={} overlay={}", currentScreenClass, overlayPresent);
        }

        // Success needs both a level and a player. The flag makes the line log once even if the
        // state is changed again later.
        if ((this.calnotix$devAutoLoadState == 1 || this.calnotix$devAutoLoadState == 2)
                && !this.calnotix$devAutoLoadSuccessLogged
                && this.level != null
                && this.player != null) {
            this.calnotix$devAutoLoadState = 3;
            this.calnotix$devAutoLoadSuccessLogged = true;
            Initializer.LOGGER.info("Dev auto-load world status requested={} actual={} loadSuccess=true shaderCameraHarness={}",
                    this.calnotix$devAutoLoadRequestedWorld == null || this.calnotix$devAutoLoadRequestedWorld.isEmpty()
                            ? "<auto>" : this.calnotix$devAutoLoadRequestedWorld,
                    this.calnotix$devAutoLoadActualWorld,
                    Boolean.getBoolean("calnotix.dev.debugCameraSequence"));
        }

        if ((this.calnotix$devAutoLoadState == 1 || this.calnotix$devAutoLoadState == 2)
                && !this.calnotix$devAutoLoadFailureLogged
                && this.screen instanceof DatapackLoadFailureScreen) {
            // A datapack failure screen stops the whole client instead of leaving the run waiting
            // at that screen.
            this.calnotix$devAutoLoadState = 4;
            this.calnotix$devAutoLoadFailureLogged = true;
            Initializer.LOGGER.warn("Dev auto-load world status requested={} actual={} loadSuccess=false screen={} abortingDiagnosticRun=true",
                    this.calnotix$devAutoLoadRequestedWorld == null || this.calnotix$devAutoLoadRequestedWorld.isEmpty()
                            ? "<auto>" : this.calnotix$devAutoLoadRequestedWorld,
                    this.calnotix$devAutoLoadActualWorld,
                    currentScreenClass);
            ((Minecraft) (Object) this).stop();
        }
    }

    @Unique
    private String calnotix$findAutoLoadWorldId() {
        String requestedWorld = System.getProperty("calnotix.devAutoLoadWorld", "").trim();
        if (!requestedWorld.isEmpty()) {
            Initializer.LOGGER.info("Dev auto-load world override {}={}", "calnotix.devAutoLoadWorld", requestedWorld);
            return requestedWorld;
        }

        // Tries Demo_World, then Demo_World_1 through Demo_World_7. A name with no existing level
        // is returned at once. Null means all eight exist and could not be opened.
        for (int i = 0; i < 8; i++) {
            String candidate = i == 0 ? "Demo_World" : "Demo_World_" + i;
            if (!this.levelSource.levelExists(candidate)) {
                return candidate;
            }
            // The access is opened only to test whether the world can be locked, and
            // try-with-resources closes it at once. Any IO or validation failure is treated as
            // locked.
            try (LevelStorageSource.LevelStorageAccess ignored = this.levelSource.validateAndCreateAccess(candidate)) {
                return candidate;
            } catch (IOException | ContentValidationException exception) {
                Initializer.LOGGER.warn("Dev auto-load world {} is locked, trying next candidate", candidate);
            }
        }

        return null;
    }

    @Unique
    private boolean calnotix$devFeaturesEnabled() {
        if (!CALNOTIX_DEV_FEATURES_ENABLED) {
            return false;
        }
        // Any of these flags needs a level.dat under the snapshot directory. If the property is
        // unset, the path "missing/level.dat" is checked, which fails unless such a file exists.
        boolean mutating = Boolean.getBoolean("calnotix.dev.debugCameraSequence")
                || Boolean.getBoolean("calnotix.devLifecycleValidation")
                || Boolean.getBoolean("calnotix.devDimensionTransitionProbe")
                || Boolean.getBoolean("calnotix.devAutoOpenCreativeInventoryScreen")
                || Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_CREATIVE_INVENTORY_SCREEN"));
        if (mutating && !Files.isRegularFile(Path.of(System.getProperty("calnotix.devWorldSnapshot", "missing"), "level.dat"))) {
            throw new IllegalStateException("Mutating DEV harness requires scripts/run-world-validation.ps1 snapshot protection");
        }
        return true;
    }

    @Unique
    private boolean calnotix$isProtectedValidationWorld() {
        // Both the world actually loaded and the requested world must be VulkanValidationWorld. An
        // automatically chosen Demo_World never qualifies.
        return "VulkanValidationWorld".equals(this.calnotix$devAutoLoadActualWorld)
                && "VulkanValidationWorld".equals(System.getProperty("calnotix.devAutoLoadWorld", "").trim());
    }

    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$visualRecoveryCaptureReadiness(boolean renderLevel, CallbackInfo ci) {
        // These probes run every tick, whatever the dev-mode flag says.
        VisualRecoveryProbe.tick((Minecraft) (Object) this);
        TextureParityProbe.tick((Minecraft) (Object) this);
    }

    @Unique
    private void calnotix$configureValidationWorldSafety() {
        // Other worlds are skipped silently here, whereas cleanup throws for them.
        if (!this.calnotix$isProtectedValidationWorld()) {
            return;
        }
        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null || this.player == null) {
            throw new IllegalStateException("Validation safety requires an integrated player");
        }
        // The UUID is read on the client thread and used to find the matching server player inside
        // the server task.
        UUID playerId = this.player.getUUID();
        server.submit(() -> {
            ServerLevel world = server.overworld();
            server.getWorldData().setGameType(GameType.CREATIVE);
            server.setDifficulty(Difficulty.PEACEFUL, true);
            world.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
            ServerPlayer serverPlayer = server.getPlayerList().getPlayer(playerId);
            if (serverPlayer == null) {
                throw new IllegalStateException("Validation player is not present on the integrated server");
            }
            serverPlayer.setGameMode(GameType.CREATIVE);
            serverPlayer.getAbilities().invulnerable = true;
            serverPlayer.onUpdateAbilities();
            // Saves so the safety settings are written to disk before the task returns.
            server.saveEverything(false, true, true);
            Initializer.LOGGER.info("VALIDATION_WORLD_SAFETY gamemode={} difficulty={} doMobSpawning={}",
                    server.getWorldData().getGameType(),
                    world.getLevelData().getDifficulty(),
                    world.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING));
        }).join();
        // The client player's abilities are set as well, once the server task has finished.
        this.player.getAbilities().mayfly = true;
        this.player.getAbilities().instabuild = true;
        this.player.getAbilities().invulnerable = true;
        this.player.onUpdateAbilities();
    }

    @Unique
    private void calnotix$cleanupValidationWorld() {
        if (!this.calnotix$isProtectedValidationWorld()) {
            throw new IllegalStateException("Validation cleanup is restricted to VulkanValidationWorld");
        }
        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null) {
            throw new IllegalStateException("Cleanup requires an integrated server");
        }
        UUID playerId = this.player.getUUID();
        server.submit(() -> {
            ServerLevel world = server.overworld();
            // The footprint is x -308 to -302 (7 columns), y 70 to 80 (11 rows) at z 160, which
            // makes 77 blocks. stoneCount reaches 77 only when the wall is intact, and otherwise
            // the log reports the partial count.
            int stoneCount = 0;
            boolean artificialWallIntact = true;
            // The wall is only removed when every block of its footprint is plain stone
            for (int x = -308; x <= -302; x++) {
                for (int y = 70; y <= 80; y++) {
                    BlockPos pos = new BlockPos(x, y, 160);
                    BlockState state = world.getBlockState(pos);
                    // A block entity also disqualifies the position, even when the block state is
                    // stone.
                    if (!state.is(Blocks.STONE) || world.getBlockEntity(pos) != null) {
                        artificialWallIntact = false;
                    } else {
                        stoneCount++;
                    }
                }
            }
            if (artificialWallIntact) {
                for (int x = -308; x <= -302; x++) {
                    for (int y = 70; y <= 80; y++) {
                        // Flag 3 combines the block-update and send-to-clients flags.
                        world.setBlock(new BlockPos(x, y, 160), Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            } else {
                Initializer.LOGGER.info("DEV_WORLD_CLEANUP wallSkipped=true reason=footprint_not_exact stoneBlocks={}", stoneCount);
            }
            server.getWorldData().setGameType(GameType.CREATIVE);
            server.setDifficulty(Difficulty.PEACEFUL, true);
            world.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
            // Mob loot is set back to true here, whatever value it had before.
            world.getGameRules().getRule(GameRules.RULE_DOMOBLOOT).set(true, server);
            ServerPlayer serverPlayer = server.getPlayerList().getPlayer(playerId);
            if (serverPlayer == null) {
                throw new IllegalStateException("Validation player is not present on the integrated server");
            }
            serverPlayer.setGameMode(GameType.CREATIVE);
            serverPlayer.getAbilities().invulnerable = true;
            serverPlayer.onUpdateAbilities();
            server.saveEverything(false, true, true);
            Initializer.LOGGER.info("DEV_WORLD_CLEANUP persisted=true removedStone={} gameMode={} difficulty={} doMobSpawning={} lossless=false",
                    stoneCount,
                    server.getWorldData().getGameType(),
                    world.getLevelData().getDifficulty(),
                    world.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING));
        }).join();
    }

}
