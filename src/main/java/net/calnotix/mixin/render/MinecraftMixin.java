/*
 * Mixes into the client class to adapt it to the Vulkan renderer: it downgrades Fabulous graphics
 * after construction, flags sprite uploads on a frame's last game tick, waits for and cleans up
 * Vulkan on close, and schedules a swapchain rebuild on resize. Most of the rest is a developer
 * harness run at the tail of runTick and gated by a dev-mode property or environment variable.
 * Most hooks reset their tick counters whenever a precondition fails, so each delay counts
 * consecutive qualifying ticks. The camera sequence poses the player through scripted steps, edits
 * the integrated world and requests renderer captures, then quiesces, disconnects and stops.
 */
package net.calnotix.mixin.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.calnotix.Initializer;
import net.calnotix.config.gui.ContainerValidationScreen;
import net.calnotix.config.gui.ItemGridValidationScreen;
import net.calnotix.config.gui.TextEntryValidationScreen;
import net.calnotix.config.gui.VOptionScreen;
import net.calnotix.config.gui.WidgetValidationScreen;
import net.calnotix.dev.DevCameraCaptureHandoff;
import net.calnotix.dev.GuiFinalAudit;
import net.calnotix.dev.IceWaterProbe;
import net.calnotix.dev.LifecycleValidationHarness;
import net.calnotix.dev.PerformanceProbe;
import net.calnotix.dev.PerformanceScene;
import net.calnotix.dev.TextureParityProbe;
import net.calnotix.dev.VisualRecoveryProbe;
import net.calnotix.render.chunk.WorldRenderer;
import net.calnotix.render.chunk.build.task.TaskDispatcher;
import net.calnotix.render.texture.SpriteUpdateUtil;
import net.calnotix.render.vertex.TerrainBuilder;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.util.ScreenshotUtil;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DatapackLoadFailureScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.main.GameConfig;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.validation.ContentValidationException;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    /**
     * One step of the dev camera sequence. A dayTime of -1 and empty weather or dimension
     * leave the current world state unchanged.
     */
    private record CameraStep(String name, float yaw, float pitch, double offsetX, double offsetY, double offsetZ,
            long dayTime, String weather, String dimension) {
        /**
         * Keeps the current dimension by passing an empty one, so the camera loop re-applies such
         * a step on every tick and holds its time and weather each tick instead of teleporting
         * once.
         */
        private CameraStep(String name, float yaw, float pitch, double offsetX, double offsetY, double offsetZ,
                long dayTime, String weather) {
            this(name, yaw, pitch, offsetX, offsetY, offsetZ, dayTime, weather, "");
        }

        /**
         * Leaves time, weather and dimension unset: with dayTime -1, empty weather and an empty
         * dimension, calnotix$applyCameraSequenceWorldState returns before touching the world and
         * calnotix$holdCameraSequenceWorldState changes neither time nor weather, so only the pose
         * moves. Used by the translation, entity and default yaw sequences.
         */
        private CameraStep(String name, float yaw, float pitch, double offsetX, double offsetY, double offsetZ) {
            this(name, yaw, pitch, offsetX, offsetY, offsetZ, -1L, "", "");
        }
    }

    /**
     * Absolute world coordinates for a dimension teleport, unlike the relative offsets in
     * CameraStep; calnotix$dimensionTarget builds it and calnotix$prepareDimensionTarget puts a
     * platform under it.
     */
    @Unique
    private record DimensionTarget(double x, double y, double z) {
    }

    /**
     * Base name of the automatically chosen auto-load slots.
     */
    @Unique
    private static final String CALNOTIX_DEV_WORLD = "Demo_World";
    /**
     * Name of the protected validation world: the safety setup and the world cleanup act only when
     * both the requested and the actually loaded auto-load world have this name.
     */
    @Unique
    private static final String CALNOTIX_VALIDATION_WORLD = "VulkanValidationWorld";
    /**
     * Number of auto-load slots tried: index 0 is the base name and later indices append an
     * underscore and the index, so a limit of 8 tries the base name and the suffixes _1 to _7
     * before giving up.
     */
    @Unique
    private static final int CALNOTIX_DEV_WORLD_CANDIDATE_LIMIT = 8;
    /**
     * Dev mode can be switched on either as a JVM system property or as an environment variable;
     * both are read once, when CALNOTIX_DEV_FEATURES_ENABLED is initialised.
     */
    @Unique
    private static final String CALNOTIX_DEV_MODE_PROPERTY = "calnotix.devMode";
    @Unique
    private static final String CALNOTIX_DEV_MODE_ENV = "CALNOTIX_DEV_MODE";
    @Unique
    private static final String CALNOTIX_DEV_AUTOLOAD_PROPERTY = "calnotix.devAutoLoadDemoWorld";
    @Unique
    private static final String CALNOTIX_DEV_AUTOLOAD_ENV = "CALNOTIX_DEV_AUTOLOAD_DEMO_WORLD";
    @Unique
    private static final String CALNOTIX_DEV_AUTOLOAD_WORLD_PROPERTY = "calnotix.devAutoLoadWorld";
    @Unique
    private static final String CALNOTIX_DEV_AUTOLOAD_DELAY_PROPERTY = "calnotix.devAutoLoadDelayTicks";
    /**
     * Default number of consecutive title-screen ticks before the auto-load fires; the
     * calnotix.devAutoLoadDelayTicks property overrides it. The count restarts whenever another
     * screen is showing.
     */
    @Unique
    private static final int CALNOTIX_DEV_AUTOLOAD_DELAY_TICKS = 40;
    /**
     * These are the values of calnotix$devAutoLoadState, and a fresh instance starts at
     * NOT_STARTED. Each value must stay distinct.
     */
    @Unique
    private static final int CALNOTIX_DEV_AUTOLOAD_NOT_STARTED = 0;
    /**
     * Expected flow: NOT_STARTED moves to REQUESTED and then LOADING when a load or create is
     * issued, a pending state moves to LOADED once a level and player exist, and FAILED is set
     * when no slot is free, a named world is absent or a datapack failure screen appears. Only
     * NOT_STARTED lets the auto-load hook run, so any other value makes the attempt one-shot.
     */
    @Unique
    private static final int CALNOTIX_DEV_AUTOLOAD_REQUESTED = 1;
    @Unique
    private static final int CALNOTIX_DEV_AUTOLOAD_LOADING = 2;
    @Unique
    private static final int CALNOTIX_DEV_AUTOLOAD_LOADED = 3;
    @Unique
    private static final int CALNOTIX_DEV_AUTOLOAD_FAILED = 4;
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_OPTIONS_PROPERTY = "calnotix.devAutoOpenOptionsScreen";
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_OPTIONS_ENV = "CALNOTIX_DEV_AUTOOPEN_OPTIONS_SCREEN";
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_OPTIONS_DELAY_PROPERTY = "calnotix.devAutoOpenOptionsDelayTicks";
    /**
     * Default delay for the in-world options screen; the pause-screen hook reads the same
     * calnotix.devAutoOpenOptionsDelayTicks property with this same default, so one override
     * changes both.
     */
    @Unique
    private static final int CALNOTIX_DEV_AUTOOPEN_OPTIONS_DELAY_TICKS = 5;
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_CREATE_WORLD_PROPERTY = "calnotix.devAutoOpenCreateWorldScreen";
    /**
     * Fixed delay on the title screen before the Create World screen opens; unlike the options
     * delay it has no property override.
     */
    @Unique
    private static final int CALNOTIX_DEV_AUTOOPEN_CREATE_WORLD_DELAY_TICKS = 8;
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_PAUSE_PROPERTY = "calnotix.devAutoOpenPauseScreen";
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_VULKAN_OPTIONS_PROPERTY = "calnotix.devAutoOpenVulkanOptionsScreen";
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_VULKAN_OPTIONS_ENV = "CALNOTIX_DEV_AUTOOPEN_VULKAN_OPTIONS_SCREEN";
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_INVENTORY_PROPERTY = "calnotix.devAutoOpenInventoryScreen";
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_INVENTORY_ENV = "CALNOTIX_DEV_AUTOOPEN_INVENTORY_SCREEN";
    /**
     * The inventory, creative, chat, text entry, widget, item grid and container delays are fixed
     * tick counts with no property override, each counted only while that hook's preconditions
     * hold.
     */
    @Unique
    private static final int CALNOTIX_DEV_AUTOOPEN_INVENTORY_DELAY_TICKS = 12;
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_CREATIVE_INVENTORY_PROPERTY = "calnotix.devAutoOpenCreativeInventoryScreen";
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_CREATIVE_INVENTORY_ENV = "CALNOTIX_DEV_AUTOOPEN_CREATIVE_INVENTORY_SCREEN";
    @Unique
    private static final int CALNOTIX_DEV_AUTOOPEN_CREATIVE_INVENTORY_DELAY_TICKS = 12;
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_CHAT_PROPERTY = "calnotix.devAutoOpenChatScreen";
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_CHAT_ENV = "CALNOTIX_DEV_AUTOOPEN_CHAT_SCREEN";
    @Unique
    private static final int CALNOTIX_DEV_AUTOOPEN_CHAT_DELAY_TICKS = 16;
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_TEXT_ENTRY_PROPERTY = "calnotix.devAutoOpenTextEntryScreen";
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_TEXT_ENTRY_ENV = "CALNOTIX_DEV_AUTOOPEN_TEXT_ENTRY_SCREEN";
    @Unique
    private static final int CALNOTIX_DEV_AUTOOPEN_TEXT_ENTRY_DELAY_TICKS = 20;
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_WIDGETS_PROPERTY = "calnotix.devAutoOpenWidgetValidationScreen";
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_WIDGETS_ENV = "CALNOTIX_DEV_AUTOOPEN_WIDGETS_SCREEN";
    @Unique
    private static final int CALNOTIX_DEV_AUTOOPEN_WIDGETS_DELAY_TICKS = 24;
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_ITEM_GRID_PROPERTY = "calnotix.devAutoOpenItemGridScreen";
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_ITEM_GRID_ENV = "CALNOTIX_DEV_AUTOOPEN_ITEM_GRID_SCREEN";
    @Unique
    private static final int CALNOTIX_DEV_AUTOOPEN_ITEM_GRID_DELAY_TICKS = 28;
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_CONTAINER_PROPERTY = "calnotix.devAutoOpenContainerScreen";
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_CONTAINER_ENV = "CALNOTIX_DEV_AUTOOPEN_CONTAINER_SCREEN";
    @Unique
    private static final int CALNOTIX_DEV_AUTOOPEN_CONTAINER_DELAY_TICKS = 32;
    /**
     * Camera sequence switches: the sequence itself, its output folder, the kind that selects the
     * step list, holding the last step, exiting afterwards, and the chunk wait with its bound.
     */
    @Unique
    private static final String CALNOTIX_DEV_CAMERA_SEQUENCE_PROPERTY = "calnotix.dev.debugCameraSequence";
    @Unique
    private static final String CALNOTIX_DEV_CAMERA_SEQUENCE_CAPTURE_DIR_PROPERTY = "calnotix.dev.debugCameraSequenceDir";
    @Unique
    private static final String CALNOTIX_DEV_CAMERA_SEQUENCE_KIND_PROPERTY = "calnotix.dev.debugCameraSequenceKind";
    @Unique
    private static final String CALNOTIX_DEV_CAMERA_SEQUENCE_HOLD_PROPERTY = "calnotix.dev.debugCameraSequenceHold";
    @Unique
    private static final String CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_PROPERTY = "calnotix.dev.debugCameraSequenceExit";
    @Unique
    private static final String CALNOTIX_DEV_CAMERA_SEQUENCE_WAIT_FOR_CHUNKS_PROPERTY = "calnotix.dev.debugCameraSequenceWaitForChunks";
    @Unique
    private static final String CALNOTIX_DEV_CAMERA_SEQUENCE_WAIT_MAX_TICKS_PROPERTY = "calnotix.dev.debugCameraSequenceWaitMaxTicks";
    @Unique
    private static final String CALNOTIX_DEV_CAMERA_SEQUENCE_CAPTURE_DELAY_TICKS_PROPERTY = "calnotix.dev.debugCameraSequenceCaptureDelayTicks";
    @Unique
    private static final String CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_QUIESCE_TICKS_PROPERTY = "calnotix.dev.debugCameraSequenceExitQuiesceTicks";
    @Unique
    private static final String CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_MAX_QUIESCE_TICKS_PROPERTY = "calnotix.dev.debugCameraSequenceExitMaxQuiesceTicks";
    @Unique
    private static final String CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_DISCONNECT_TICKS_PROPERTY = "calnotix.dev.debugCameraSequenceExitDisconnectTicks";
    @Unique
    private static final String CALNOTIX_DEV_CAMERA_SEQUENCE_TIME_PROPERTY = "calnotix.dev.debugCameraTime";
    @Unique
    private static final String CALNOTIX_DEV_STRESS_SEQUENCE_PROPERTY = "calnotix.dev.debugStressSequence";
    @Unique
    private static final String CALNOTIX_DEV_STRESS_CAPTURE_DIR_PROPERTY = "calnotix.dev.debugStressDir";
    @Unique
    private static final String CALNOTIX_DEV_STRESS_EXIT_PROPERTY = "calnotix.dev.debugStressExit";
    @Unique
    private static final String CALNOTIX_DEV_STRESS_RESIZE_PROPERTY = "calnotix.dev.debugStressResize";
    @Unique
    private static final String CALNOTIX_DEV_STRESS_START_STAGE_PROPERTY = "calnotix.dev.debugStressStartStage";
    @Unique
    private static final String CALNOTIX_DEV_STRESS_RESIZE_START_STAGE = "resize";
    /**
     * Screen capture switches: enable, output folder, file name, an optional screen class filter,
     * the image source and exit after capture.
     */
    @Unique
    private static final String CALNOTIX_DEV_SCREEN_CAPTURE_PROPERTY = "calnotix.devScreenCapture";
    @Unique
    private static final String CALNOTIX_DEV_SCREEN_CAPTURE_DIR_PROPERTY = "calnotix.devScreenCaptureDir";
    @Unique
    private static final String CALNOTIX_DEV_SCREEN_CAPTURE_NAME_PROPERTY = "calnotix.devScreenCaptureName";
    @Unique
    private static final String CALNOTIX_DEV_SCREEN_CAPTURE_TARGET_PROPERTY = "calnotix.devScreenCaptureTarget";
    @Unique
    private static final String CALNOTIX_DEV_SCREEN_CAPTURE_SOURCE_PROPERTY = "calnotix.devScreenCaptureSource";
    @Unique
    private static final String CALNOTIX_DEV_SCREEN_CAPTURE_EXIT_PROPERTY = "calnotix.devScreenCaptureExit";
    /**
     * Default ticks to wait after a world is usable before the camera sequence initialises;
     * calnotix$cameraSequenceInitialDelayTicks lowers it to 24 or 48 for some kinds unless a
     * property sets it.
     */
    @Unique
    private static final int CALNOTIX_DEV_CAMERA_SEQUENCE_INITIAL_DELAY_TICKS = 80;
    /**
     * Default number of qualifying ticks a step must hold before its capture is scheduled; some
     * kinds use 24, 32 or 64 instead.
     */
    @Unique
    private static final int CALNOTIX_DEV_CAMERA_SEQUENCE_SETTLE_TICKS = 8;
    /**
     * Exit quiesce bounds: the client waits at least 60 ticks after the sequence ends, then until
     * chunk builds are idle, but with these defaults no longer than 240 ticks; both can be
     * overridden by property.
     */
    @Unique
    private static final int CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_QUIESCE_TICKS = 60;
    @Unique
    private static final int CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_MAX_QUIESCE_TICKS = 240;
    /**
     * These are the values of calnotix$devCameraSequenceExitState, which starts at NONE. Each
     * value must stay distinct.
     */
    @Unique
    private static final int CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_NONE = 0;
    /**
     * Transitions run NONE to QUIESCING in calnotix$beginCameraSequenceExit, QUIESCING to
     * DISCONNECTING when the quiesce ends, DISCONNECTING to STOPPING once the server thread has
     * ended and the title screen has held long enough, and STOPPING to DONE as the client is
     * stopped. calnotix$devCameraSequenceExitTicks restarts at zero on each of the first three
     * moves.
     */
    @Unique
    private static final int CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_QUIESCING = 1;
    @Unique
    private static final int CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_DISCONNECTING = 2;
    @Unique
    private static final int CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_STOPPING = 3;
    @Unique
    private static final int CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_DONE = 4;
    /**
     * Boolean.getBoolean is true only when the property equals true ignoring case, and
     * Boolean.parseBoolean returns false for the null that getenv gives when the variable is
     * unset. Being static final, the flag is fixed once the class is initialised, so changing the
     * property later has no effect.
     */
    @Unique
    private static final boolean CALNOTIX_DEV_FEATURES_ENABLED = Boolean.getBoolean(CALNOTIX_DEV_MODE_PROPERTY)
            || Boolean.parseBoolean(System.getenv(CALNOTIX_DEV_MODE_ENV));

    /**
     * Auto-load phase, one of the CALNOTIX_DEV_AUTOLOAD_* values; written by the auto-load hook
     * and moved to LOADED or FAILED by calnotix$logActiveScreenState.
     */
    @Unique
    private int calnotix$devAutoLoadState = CALNOTIX_DEV_AUTOLOAD_NOT_STARTED;
    /**
     * One-shot flags so the request, success and failure messages are each logged once per client,
     * even though the hooks run every frame.
     */
    @Unique
    private boolean calnotix$devAutoLoadLogged;
    @Unique
    private boolean calnotix$devAutoLoadSuccessLogged;
    @Unique
    private boolean calnotix$devAutoLoadFailureLogged;
    /**
     * Trimmed value of calnotix.devAutoLoadWorld at trigger time; empty means the slot was picked
     * automatically and is logged as <auto>. It stays null until the trigger is reached.
     */
    @Unique
    private String calnotix$devAutoLoadRequestedWorld;
    /**
     * World id actually loaded or created; calnotix$isProtectedValidationWorld compares it with
     * the requested name.
     */
    @Unique
    private String calnotix$devAutoLoadActualWorld;
    /**
     * Consecutive runTick calls spent on the title screen while auto-load waits; reset to zero on
     * any other screen.
     */
    @Unique
    private int calnotix$devAutoLoadReadyTicks;
    /**
     * Each auto-open hook keeps a Triggered flag, set when its screen is opened so it never opens
     * again, and a Logged flag for its one-time request message.
     */
    @Unique
    private boolean calnotix$devAutoOpenOptionsTriggered;
    @Unique
    private boolean calnotix$devAutoOpenOptionsLogged;
    @Unique
    private boolean calnotix$devAutoOpenCreateWorldTriggered;
    @Unique
    private int calnotix$devAutoOpenCreateWorldTicks;
    @Unique
    private boolean calnotix$devAutoOpenPauseTriggered;
    @Unique
    private boolean calnotix$devAutoOpenPauseLogged;
    @Unique
    private boolean calnotix$devAutoOpenVulkanOptionsTriggered;
    @Unique
    private boolean calnotix$devAutoOpenVulkanOptionsLogged;
    @Unique
    private boolean calnotix$devAutoOpenInventoryTriggered;
    @Unique
    private boolean calnotix$devAutoOpenInventoryLogged;
    @Unique
    private boolean calnotix$devAutoOpenCreativeInventoryTriggered;
    @Unique
    private boolean calnotix$devAutoOpenCreativeInventoryLogged;
    @Unique
    private boolean calnotix$devAutoOpenChatTriggered;
    @Unique
    private boolean calnotix$devAutoOpenChatLogged;
    @Unique
    private boolean calnotix$devAutoOpenTextEntryTriggered;
    @Unique
    private boolean calnotix$devAutoOpenTextEntryLogged;
    @Unique
    private boolean calnotix$devAutoOpenWidgetsTriggered;
    @Unique
    private boolean calnotix$devAutoOpenWidgetsLogged;
    @Unique
    private boolean calnotix$devAutoOpenItemGridTriggered;
    @Unique
    private boolean calnotix$devAutoOpenItemGridLogged;
    @Unique
    private boolean calnotix$devAutoOpenContainerTriggered;
    @Unique
    private boolean calnotix$devAutoOpenContainerLogged;
    /**
     * Per-hook tick counters; a hook increments its counter only on ticks where all its
     * preconditions hold and zeroes it otherwise, so a delay of 12 means 12 qualifying ticks in a
     * row.
     */
    @Unique
    private int calnotix$devAutoOpenOptionsTicks;
    @Unique
    private int calnotix$devAutoOpenPauseTicks;
    @Unique
    private int calnotix$devAutoOpenInventoryTicks;
    @Unique
    private int calnotix$devAutoOpenCreativeInventoryTicks;
    @Unique
    private int calnotix$devAutoOpenChatTicks;
    @Unique
    private int calnotix$devAutoOpenTextEntryTicks;
    @Unique
    private int calnotix$devAutoOpenWidgetsTicks;
    @Unique
    private int calnotix$devAutoOpenItemGridTicks;
    @Unique
    private int calnotix$devAutoOpenContainerTicks;
    /**
     * Set on the first enabled tick; besides guarding the log message it marks that
     * pauseOnLostFocus has been saved into calnotix$cloudOriginalPauseOnFocusLoss and switched
     * off.
     */
    @Unique
    private boolean calnotix$devCameraSequenceLogged;
    /**
     * Set once the initial delay has passed and the base position, world safety and scenes have
     * been prepared.
     */
    @Unique
    private boolean calnotix$devCameraSequenceInitialized;
    /**
     * Set when all steps are captured or a capture fails; from then on each enabled tick only
     * drives the exit state machine.
     */
    @Unique
    private boolean calnotix$devCameraSequenceFinished;
    /**
     * Guards the entity spawn so at most one armor stand, or one pig and wolf pair, is requested.
     */
    @Unique
    private boolean calnotix$devCameraSequenceEntityRequested;
    /**
     * Lets the sequence ask for a respawn only once; later death screens are just closed.
     */
    @Unique
    private boolean calnotix$devCameraSequenceRespawnRequested;
    /**
     * Ticks counted toward the initial delay, only while a level and player exist, rendering is
     * on, no capture is pending and no blocking screen is open.
     */
    @Unique
    private int calnotix$devCameraSequenceTicks;
    /**
     * Index into the step array after any name filter; -1 until initialisation sets it to 0, and a
     * value at or past the array length means the sequence is done.
     */
    @Unique
    private int calnotix$devCameraSequenceStep = -1;
    /**
     * Index of the step whose pose was last applied; resetting it to -1 after a capture makes the
     * next step apply, and for dimension steps it limits the teleport to the first tick of that
     * step.
     */
    @Unique
    private int calnotix$devCameraSequenceAppliedStep = -1;
    /**
     * Step whose start time is held in calnotix$devCameraSequenceStepStartedNs; comparing it with
     * the current step restarts the clock once when a step begins.
     */
    @Unique
    private int calnotix$devCameraSequenceTimedStep = -1;
    @Unique
    private long calnotix$devCameraSequenceStepStartedNs;
    /**
     * Qualifying ticks the current step has held; reaching the settle count schedules a capture.
     * Closing a pause or death screen and an unfinished chunk wait set it back to zero.
     */
    @Unique
    private int calnotix$devCameraSequenceStepTicks;
    /**
     * Ticks spent waiting for chunk builds in the current step, used for the optional upper bound
     * and for the completion log.
     */
    @Unique
    private int calnotix$devCameraSequenceChunkWaitTicks;
    /**
     * Step waiting for its capture; while non-null each tick goes to the capture branch and the
     * step index does not advance.
     */
    @Unique
    private CameraStep calnotix$devCameraSequencePendingCapture;
    /**
     * Ticks since the capture was scheduled; the request is made once it reaches the capture
     * delay, 2 by default.
     */
    @Unique
    private int calnotix$devCameraSequencePendingCaptureTicks;
    /**
     * Renderer frame serial read when the capture was scheduled; it is written to the log with the
     * schedule message.
     */
    @Unique
    private long calnotix$devCameraSequencePendingCaptureFrameSerial;
    /**
     * Id returned by the renderer for the pending capture; 0 means no request has been sent yet,
     * so the next eligible tick sends one.
     */
    @Unique
    private long calnotix$devCameraSequencePendingCaptureRequestId;
    @Unique
    private String calnotix$cloudControlPack;
    /**
     * The cloud probe wall is placed once, on the 04_solid_occlusion step, and restored once, on
     * the first later step; these flags keep each action from repeating.
     */
    @Unique
    private boolean calnotix$cloudWallPlaced;
    @Unique
    private boolean calnotix$cloudWallRestored;
    /**
     * Original doMobLoot value, captured on the server thread the first time mob loot is
     * suppressed and read during quiesce from the client side, hence volatile; null means nothing
     * was changed and nothing needs restoring.
     */
    @Unique
    private volatile Boolean calnotix$cloudOriginalMobLoot;
    /**
     * pauseOnLostFocus as it was before the camera sequence switched it off; restored during the
     * exit quiesce.
     */
    @Unique
    private Boolean calnotix$cloudOriginalPauseOnFocusLoss;
    /**
     * Integrated server captured just before the disconnect, kept so the disconnect phase can wait
     * until its running thread has ended.
     */
    @Unique
    private MinecraftServer calnotix$disconnectingDevServer;
    @Unique
    private boolean calnotix$shadowScenePlaced;
    /**
     * Block states replaced by the cloud probe wall, keyed by position so the restore writes each
     * one back; it is read and written only inside tasks run on the server thread.
     */
    @Unique
    private final Map<BlockPos, BlockState> calnotix$cloudWallOriginal = new HashMap<>();
    @Unique
    private int calnotix$devCameraSequenceExitState = CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_NONE;
    /**
     * Ticks in the current exit phase; each phase compares it with its own bound.
     */
    @Unique
    private int calnotix$devCameraSequenceExitTicks;
    /**
     * Player position when the sequence initialises, with Y raised by 12 for entity and
     * block-entity kinds; step offsets and scene layouts are relative to these values.
     */
    @Unique
    private double calnotix$devCameraBaseX;
    @Unique
    private double calnotix$devCameraBaseY;
    @Unique
    private double calnotix$devCameraBaseZ;
    /**
     * Last screen class name and overlay flag written to the log, so a line is logged only when
     * either changes.
     */
    @Unique
    private String calnotix$lastLoggedScreenClass;
    @Unique
    private boolean calnotix$lastLoggedOverlayPresent;
    /**
     * Set on the server thread when the entity occlusion wall is in place and read by the client
     * tick, hence volatile; entity occlusion and entity shadow steps wait on it.
     */
    @Unique
    private volatile boolean calnotix$devEntityOcclusionSceneReady;
    @Unique
    private boolean calnotix$devScreenCaptureLogged;
    /**
     * Set after the first capture attempt whether it succeeded or not, so the screen is captured
     * at most once.
     */
    @Unique
    private boolean calnotix$devScreenCaptureDone;
    /**
     * Consecutive ticks on a matching screen with rendering on and no overlay; the capture fires
     * on the 20th.
     */
    @Unique
    private int calnotix$devScreenCaptureTicks;
    /**
     * Created lazily on the first enabled tick and ticked every frame after that.
     */
    @Unique
    private LifecycleValidationHarness calnotix$lifecycleValidationHarness;

    @Shadow
    public boolean noRender;

    /**
     * Live option set; the constructor hook corrects graphics mode and ambient occlusion here, and
     * the camera sequence switches pauseOnLostFocus off.
     */
    @Shadow
    @Final
    public Options options;
    /**
     * Used to test whether a world folder exists and to probe whether a slot can be opened.
     */
    @Shadow
    @Final
    private LevelStorageSource levelSource;
    /**
     * Client level and player, both null on the title screen; most dev hooks wait until both
     * exist.
     */
    @Shadow
    public ClientLevel level;
    /**
     * Currently open screen, null in plain gameplay; the hooks test its type to decide when to
     * act.
     */
    @Shadow
    public Screen screen;
    /**
     * Loading overlay; the auto-load log reports it, and screen capture and the Create World hook
     * wait while it is set.
     */
    @Shadow
    @Nullable
    private Overlay overlay;
    @Shadow
    public LocalPlayer player;
    /**
     * Calls go through the target's own setScreen, so the noRender redirect at the bottom of this
     * class applies to them too.
     */
    @Shadow
    public abstract void setScreen(Screen screen);
    @Shadow
    public abstract WorldOpenFlows createWorldOpenFlows();
    @Shadow
    public abstract void pauseGame(boolean bl);
    /**
     * Clears the client level and shows the given screen; the exit path uses it with a new
     * TitleScreen after disconnecting.
     */
    @Shadow
    public abstract void clearLevel(Screen screen);

    /**
     * Runs once the constructor returns, after the options have been created, so the correction
     * applies to the loaded values.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void forceGraphicsMode(GameConfig gameConfig, CallbackInfo ci) {
        OptionInstance<GraphicsStatus> graphicsModeOption = this.options.graphicsMode();

        // Fabulous mode is replaced by Fancy on every start-up; the change is made on the live
        // option, so it is what later code reads.
        if (graphicsModeOption.get() == GraphicsStatus.FABULOUS) {
            Initializer.LOGGER.error("Fabulous graphics mode not supported, forcing Fancy");
            graphicsModeOption.set(GraphicsStatus.FANCY);
        }

        // The ambient occlusion option is overwritten from the mod config on each start, true when
        // the config value is above zero, so a value changed in the vanilla menu is replaced again
        // on the next start.
        this.options.ambientOcclusion().set(Initializer.CONFIG.ambientOcclusion > 0);
    }

    // Sprite uploads happen only on the last game tick run in this frame
    @Inject(at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;tick()V"), method = "runTick", locals = LocalCapture.CAPTURE_FAILHARD)
    private void uploadSpritesOnLastTick(boolean advanceGameTime, CallbackInfo ci, long frameStartNanos, Runnable progressTask, int ticks, int tick)    {
        // runTick runs the game tick at most 10 times per frame, so tick counts 0..ticksThisFrame-1.
        // With ticks=3 uploads happen at tick=2; with ticks=25, ticksThisFrame=10 and uploads happen
        // at tick=9. CAPTURE_FAILHARD makes a changed local layout in runTick fail loudly instead of
        // binding the wrong ints.
        int ticksThisFrame = Math.min(10, ticks);
        boolean doUpload = tick == ticksThisFrame - 1;
        // The injection sits before each tick() call, so with several ticks in one frame the flag
        // ends as true for the last one. When a frame runs no game tick this hook is not reached
        // and the previous value stays.
        SpriteUpdateUtil.setDoUpload(doUpload);
    }

    /**
     * Head of close, so Vulkan.waitIdle returns before any of the vanilla shutdown steps run.
     */
    @Inject(method = "close", at = @At("HEAD"))
    public void close(CallbackInfo ci) {
        Vulkan.waitIdle();
    }

    /**
     * Placed just before the virtual screen is closed, so Vulkan.cleanUp runs while the virtual
     * screen is still open; moving it after that call changes the teardown order.
     */
    @Inject(method = "close", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/VirtualScreen;close()V"))
    public void cleanUpVulkanBeforeVirtualScreenClose(CallbackInfo ci) {
        Vulkan.cleanUp();
    }

    /**
     * At the head of resizeDisplay, before vanilla resizes its targets; the swapchain rebuild is
     * only scheduled here, not performed.
     */
    @Inject(method = "resizeDisplay", at = @At("HEAD"))
    public void onResolutionChanged(CallbackInfo ci) {
        Renderer.scheduleSwapChainUpdate();
    }

    /**
     * Loads or creates a world without user input once the title screen has been stable for the
     * delay. Example with the default 40: the trigger runs on the 40th consecutive title-screen
     * tick, finds a slot, and either opens the existing world or creates a demo world under the
     * chosen id.
     */
    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$autoLoadDemoWorld(boolean renderLevel, CallbackInfo ci) {
        // Either lifecycle property also turns auto-load on.
        boolean lifecycleValidationEnabled = Boolean.getBoolean("calnotix.devLifecycleValidation")
                || Boolean.getBoolean("calnotix.devDimensionTransitionProbe");
        boolean devAutoLoadEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoLoadDemoWorld")
                || Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOLOAD_DEMO_WORLD"))
                || lifecycleValidationEnabled);

        // Logged once even while the trigger is still waiting, so the request shows in the log
        // from the first enabled frame.
        if (devAutoLoadEnabled && !this.calnotix$devAutoLoadLogged) {
            this.calnotix$devAutoLoadLogged = true;
            Initializer.LOGGER.info("Dev auto-load requested for world {} via {} or {}", "Demo_World", "calnotix.devAutoLoadDemoWorld", "CALNOTIX_DEV_AUTOLOAD_DEMO_WORLD");
        }

        // The hook acts only before any attempt has been made, while no level is loaded, some
        // screen is showing and rendering is on; once the state leaves NOT_STARTED it never fires
        // again.
        if (!devAutoLoadEnabled || this.calnotix$devAutoLoadState != CALNOTIX_DEV_AUTOLOAD_NOT_STARTED || this.level != null || this.screen == null || this.noRender) {
            return;
        }

        // Any screen other than the title screen restarts the count, so the delay measures an
        // uninterrupted stretch on the title screen.
        if (!(this.screen instanceof TitleScreen)) {
            this.calnotix$devAutoLoadReadyTicks = 0;
            return;
        }

        this.calnotix$devAutoLoadReadyTicks++;
        // Integer.getInteger falls back to the default when the property is unset or not a valid
        // integer.
        int delayTicks = Integer.getInteger("calnotix.devAutoLoadDelayTicks", CALNOTIX_DEV_AUTOLOAD_DELAY_TICKS);
        if (this.calnotix$devAutoLoadReadyTicks < delayTicks) {
            return;
        }

        Initializer.LOGGER.info("Dev auto-load trigger reached on screen {} after stableTicks={} overlay={}", this.screen.getClass().getName(), this.calnotix$devAutoLoadReadyTicks, this.overlay != null);
        // Returns the explicit override without checks, or the first free or openable Demo_World
        // slot, or null when every candidate exists and none can be opened.
        String worldId = this.calnotix$findAutoLoadWorldId();
        // The attempt is marked FAILED and is not retried.
        if (worldId == null) {
            Initializer.LOGGER.warn("Dev auto-load could not find an unlocked world slot after {} candidates", CALNOTIX_DEV_WORLD_CANDIDATE_LIMIT);
            this.calnotix$devAutoLoadState = CALNOTIX_DEV_AUTOLOAD_FAILED;
            return;
        }

        // REQUESTED is written first and replaced below; the requested name is read again from the
        // property for logging and for the missing-world check.
        this.calnotix$devAutoLoadState = CALNOTIX_DEV_AUTOLOAD_REQUESTED;
        this.calnotix$devAutoLoadRequestedWorld = System.getProperty("calnotix.devAutoLoadWorld", "").trim();
        this.calnotix$devAutoLoadActualWorld = worldId;
        // An existing folder is opened through the vanilla load flow with the title screen as
        // parent.
        if (this.levelSource.levelExists(worldId)) {
            this.calnotix$devAutoLoadState = CALNOTIX_DEV_AUTOLOAD_LOADING;
            Initializer.LOGGER.info("Dev auto-load enabled, loading world requested={} actual={}", this.calnotix$devAutoLoadRequestedWorld.isEmpty() ? "<auto>" : this.calnotix$devAutoLoadRequestedWorld, worldId);
            // The state is set to LOADING before the call, so calnotix$logActiveScreenState can
            // mark success or failure while the flow runs.
            this.createWorldOpenFlows().loadLevel(this.screen, worldId);
            return;
        }

        // A world named by the override that does not exist is treated as a failure instead of
        // being created, so a mistyped name never produces a new world under that name.
        if (!this.calnotix$devAutoLoadRequestedWorld.isEmpty()) {
            Initializer.LOGGER.warn("Dev auto-load requested existing world {} but it does not exist; aborting diagnostic auto-load", this.calnotix$devAutoLoadRequestedWorld);
            this.calnotix$devAutoLoadState = CALNOTIX_DEV_AUTOLOAD_FAILED;
            return;
        }

        // No override and a free slot: a fresh demo world is created with the demo server
        // settings, demo world options and the normal dimension layout.
        this.calnotix$devAutoLoadState = CALNOTIX_DEV_AUTOLOAD_LOADING;
        Initializer.LOGGER.info("Dev auto-load enabled, creating demo world {}", worldId);
        this.createWorldOpenFlows().createFreshLevel(worldId, MinecraftServer.DEMO_SETTINGS, WorldOptions.DEMO_OPTIONS, WorldPresets::createNormalWorldDimensions);
    }

    /**
     * Drives the lifecycle validation harness every frame while enabled; the harness receives
     * whether an overlay is showing and whether rendering is suppressed.
     */
    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$vanillaLifecycleValidation(boolean renderLevel, CallbackInfo ci) {
        boolean enabled = this.calnotix$devFeaturesEnabled()
                && (Boolean.getBoolean("calnotix.devLifecycleValidation")
                || Boolean.getBoolean("calnotix.devDimensionTransitionProbe"));
        if (!enabled) {
            return;
        }

        if (this.calnotix$lifecycleValidationHarness == null) {
            this.calnotix$lifecycleValidationHarness = new LifecycleValidationHarness((Minecraft) (Object) this);
        }

        this.calnotix$lifecycleValidationHarness.tick(this.overlay != null, this.noRender);
    }

    /**
     * Opens the vanilla options screen in-world after the delay, 5 ticks unless overridden.
     * Counting needs a loaded level and rendering on; the screen is opened once.
     */
    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$autoOpenOptionsScreen(boolean renderLevel, CallbackInfo ci) {
        boolean devAutoOpenOptionsEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenOptionsScreen")
                || Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_OPTIONS_SCREEN")));

        if (devAutoOpenOptionsEnabled && !this.calnotix$devAutoOpenOptionsLogged) {
            this.calnotix$devAutoOpenOptionsLogged = true;
            Initializer.LOGGER.info("Dev auto-open options requested via {} or {}", "calnotix.devAutoOpenOptionsScreen", "CALNOTIX_DEV_AUTOOPEN_OPTIONS_SCREEN");
        }

        if (!devAutoOpenOptionsEnabled || this.calnotix$devAutoOpenOptionsTriggered) {
            return;
        }

        // Leaving the world or suppressing rendering restarts the count.
        if (this.level == null || this.noRender) {
            this.calnotix$devAutoOpenOptionsTicks = 0;
            return;
        }

        this.calnotix$devAutoOpenOptionsTicks++;
        int delayTicks = Integer.getInteger("calnotix.devAutoOpenOptionsDelayTicks", CALNOTIX_DEV_AUTOOPEN_OPTIONS_DELAY_TICKS);
        if (this.calnotix$devAutoOpenOptionsTicks < delayTicks) {
            return;
        }

        this.calnotix$devAutoOpenOptionsTriggered = true;
        Initializer.LOGGER.info("Dev auto-open enabled, opening in-world options screen");
        // pauseGame(false) runs first, then setScreen replaces the current screen with the options
        // screen, whose parent is a new PauseScreen, so leaving options returns to a pause menu.
        this.pauseGame(false);
        this.setScreen(new OptionsScreen(new PauseScreen(true), this.options));
    }

    /**
     * Opens Create World from the title screen after eight consecutive ticks with no overlay and
     * rendering on. It has no environment variable and no one-time request log, unlike most hooks.
     */
    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$autoOpenCreateWorldScreen(boolean renderLevel, CallbackInfo ci) {
        if (!Boolean.getBoolean("calnotix.devAutoOpenCreateWorldScreen") || !calnotix$devFeaturesEnabled() || this.calnotix$devAutoOpenCreateWorldTriggered) {
            return;
        }

        // An overlay, suppressed rendering or any screen other than the title screen restarts the
        // count.
        if (this.overlay != null || this.noRender || !(this.screen instanceof TitleScreen)) {
            this.calnotix$devAutoOpenCreateWorldTicks = 0;
            return;
        }

        this.calnotix$devAutoOpenCreateWorldTicks++;
        if (this.calnotix$devAutoOpenCreateWorldTicks < CALNOTIX_DEV_AUTOOPEN_CREATE_WORLD_DELAY_TICKS) {
            return;
        }

        this.calnotix$devAutoOpenCreateWorldTriggered = true;
        Initializer.LOGGER.info("Dev auto-open enabled, opening Create World screen");
        CreateWorldScreen.openFresh((Minecraft) (Object) this, this.screen);
    }

    /**
     * Opens the pause menu once a player is in a world, using the options delay and its property.
     */
    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$autoOpenPauseScreen(boolean renderLevel, CallbackInfo ci) {
        boolean devAutoOpenPauseEnabled = calnotix$devFeaturesEnabled()
                && Boolean.getBoolean("calnotix.devAutoOpenPauseScreen");

        if (devAutoOpenPauseEnabled && !this.calnotix$devAutoOpenPauseLogged) {
            this.calnotix$devAutoOpenPauseLogged = true;
            Initializer.LOGGER.info("Dev auto-open pause requested via {}", "calnotix.devAutoOpenPauseScreen");
        }

        if (!devAutoOpenPauseEnabled || this.calnotix$devAutoOpenPauseTriggered) {
            return;
        }

        // The pause menu opens only over plain gameplay: a player in a world, rendering on and no
        // screen already open.
        if (this.level == null || this.noRender || this.player == null || this.screen != null) {
            this.calnotix$devAutoOpenPauseTicks = 0;
            return;
        }

        this.calnotix$devAutoOpenPauseTicks++;
        int delayTicks = Integer.getInteger("calnotix.devAutoOpenOptionsDelayTicks", CALNOTIX_DEV_AUTOOPEN_OPTIONS_DELAY_TICKS);
        if (this.calnotix$devAutoOpenPauseTicks < delayTicks) {
            return;
        }

        this.calnotix$devAutoOpenPauseTriggered = true;
        Initializer.LOGGER.info("Dev auto-open enabled, opening in-world pause screen");
        this.pauseGame(false);
        this.setScreen(new PauseScreen(true));
    }

    /**
     * Acts as soon as an OptionsScreen that is not a VOptionScreen is current, with no delay,
     * replacing it with the mod's video options. Combined with the options auto-open this chains:
     * once that hook has opened the vanilla options screen, this one swaps it for the video
     * options.
     */
    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$autoOpenVulkanOptionsScreen(boolean renderLevel, CallbackInfo ci) {
        boolean devAutoOpenVulkanOptionsEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenVulkanOptionsScreen")
                || Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_VULKAN_OPTIONS_SCREEN")));

        if (devAutoOpenVulkanOptionsEnabled && !this.calnotix$devAutoOpenVulkanOptionsLogged) {
            this.calnotix$devAutoOpenVulkanOptionsLogged = true;
            Initializer.LOGGER.info("Dev auto-open CalnoTix options requested via {} or {}", "calnotix.devAutoOpenVulkanOptionsScreen", "CALNOTIX_DEV_AUTOOPEN_VULKAN_OPTIONS_SCREEN");
        }

        if (!devAutoOpenVulkanOptionsEnabled || this.calnotix$devAutoOpenVulkanOptionsTriggered) {
            return;
        }

        // The pattern binding keeps the current options screen, which becomes the parent of the
        // new screen so leaving it goes back there.
        if (!(this.screen instanceof OptionsScreen optionsScreen) || this.screen instanceof VOptionScreen) {
            return;
        }

        this.calnotix$devAutoOpenVulkanOptionsTriggered = true;
        Initializer.LOGGER.info("Dev auto-open enabled, opening CalnoTix options screen");
        this.setScreen(new VOptionScreen(Component.translatable("options.video"), optionsScreen));
    }

    /**
     * Writes one PNG of the current screen once it has shown for 20 consecutive qualifying ticks,
     * then optionally stops the process.
     */
    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$captureOpenScreen(boolean renderLevel, CallbackInfo ci) {
        boolean enabled = calnotix$devFeaturesEnabled() && Boolean.getBoolean("calnotix.devScreenCapture");
        if (!enabled || this.calnotix$devScreenCaptureDone) {
            return;
        }

        // Logged once on the first enabled tick, before any readiness check.
        if (!this.calnotix$devScreenCaptureLogged) {
            this.calnotix$devScreenCaptureLogged = true;
            Initializer.LOGGER.info("Dev screen capture requested via {}", "calnotix.devScreenCapture");
        }

        // A missing screen, suppressed rendering or an overlay restarts the count.
        if (this.screen == null || this.noRender || this.overlay != null) {
            this.calnotix$devScreenCaptureTicks = 0;
            return;
        }

        // An optional target restricts the capture to a screen whose simple or fully qualified
        // class name equals it; any other screen restarts the count. Example: target TitleScreen
        // matches net.minecraft.client.gui.screens.TitleScreen by its simple name.
        String target = System.getProperty("calnotix.devScreenCaptureTarget", "").trim();
        if (!target.isEmpty() && !this.screen.getClass().getSimpleName().equals(target) && !this.screen.getClass().getName().equals(target)) {
            this.calnotix$devScreenCaptureTicks = 0;
            return;
        }

        this.calnotix$devScreenCaptureTicks++;
        if (this.calnotix$devScreenCaptureTicks < 20) {
            return;
        }

        // The output folder defaults to run/screen-capture and the file name to the lower-cased
        // simple class name, so a TitleScreen capture becomes titlescreen.png.
        Path outputDir = Path.of(System.getProperty("calnotix.devScreenCaptureDir", "run/screen-capture"));
        String fallbackName = this.screen.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        String fileName = System.getProperty("calnotix.devScreenCaptureName", fallbackName);
        try {
            Files.createDirectories(outputDir);
            Path file = outputDir.resolve(fileName + ".png");
            // Source swapchain, in any letter case, reads the renderer's swapchain; any other
            // value reads the main render target. The try-with-resources closes the image after it
            // is written.
            String source = System.getProperty("calnotix.devScreenCaptureSource", "main").trim();
            try (NativeImage image = "swapchain".equalsIgnoreCase(source)
                    ? ScreenshotUtil.takeScreenshot(Renderer.getInstance().getSwapChain())
                    : ScreenshotUtil.takeScreenshot(((Minecraft) (Object) this).getMainRenderTarget())) {
                image.writeToFile(file);
            }
            Initializer.LOGGER.info("Dev screen capture file={} screen={} source={}", file, this.screen.getClass().getName(), source.isBlank() ? "main" : source);
        } catch (Exception exception) {
            Initializer.LOGGER.warn("Dev screen capture failed", exception);
        }

        this.calnotix$devScreenCaptureDone = true;
        // With the exit property the client is stopped and the JVM exits with status 0 right after
        // the capture.
        if (Boolean.getBoolean("calnotix.devScreenCaptureExit")) {
            ((Minecraft) (Object) this).stop();
            System.exit(0);
        }
    }

    /**
     * Opens the survival inventory once in a world with no screen open. It stands aside when the
     * creative inventory auto-open is also enabled, so only one of the two screens is opened.
     */
    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$autoOpenInventoryScreen(boolean renderLevel, CallbackInfo ci) {
        boolean devAutoOpenInventoryEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenInventoryScreen")
                || Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_INVENTORY_SCREEN")));
        boolean devAutoOpenCreativeInventoryEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenCreativeInventoryScreen")
                || Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_CREATIVE_INVENTORY_SCREEN")));

        if (devAutoOpenInventoryEnabled && !this.calnotix$devAutoOpenInventoryLogged) {
            this.calnotix$devAutoOpenInventoryLogged = true;
            Initializer.LOGGER.info("Dev auto-open inventory requested via {} or {}", "calnotix.devAutoOpenInventoryScreen", "CALNOTIX_DEV_AUTOOPEN_INVENTORY_SCREEN");
        }

        if (!devAutoOpenInventoryEnabled || devAutoOpenCreativeInventoryEnabled || this.calnotix$devAutoOpenInventoryTriggered) {
            return;
        }

        if (this.level == null || this.noRender || this.player == null) {
            this.calnotix$devAutoOpenInventoryTicks = 0;
            return;
        }

        // A pause screen, such as the one shown when focus is lost, is closed so the inventory can
        // open; the count restarts.
        if (this.screen instanceof PauseScreen) {
            this.setScreen(null);
            this.calnotix$devAutoOpenInventoryTicks = 0;
            return;
        }

        // Any other open screen restarts the count without being closed.
        if (this.screen != null) {
            this.calnotix$devAutoOpenInventoryTicks = 0;
            return;
        }

        this.calnotix$devAutoOpenInventoryTicks++;
        if (this.calnotix$devAutoOpenInventoryTicks < CALNOTIX_DEV_AUTOOPEN_INVENTORY_DELAY_TICKS) {
            return;
        }

        this.calnotix$devAutoOpenInventoryTriggered = true;
        Initializer.LOGGER.info("Dev auto-open enabled, opening inventory screen");
        this.setScreen(new InventoryScreen(this.player));
    }

/*
 * Developer auto-open hooks that run at the end of each client tick,
 * opening validation and debug screens after a short delay when enabled.
 */

	@Inject(method = "runTick", at = @At("TAIL"))
	private void calnotix$autoOpenCreativeInventoryScreen(boolean renderLevel, CallbackInfo ci) {
		// Unlike the survival inventory hook this one has no noRender check and needs the player's
		// network connection, because the creative screen is built from the connection's enabled
		// features.
		boolean devAutoOpenCreativeInventoryEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenCreativeInventoryScreen")
				|| Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_CREATIVE_INVENTORY_SCREEN")));

		if (devAutoOpenCreativeInventoryEnabled && !calnotix$devAutoOpenCreativeInventoryLogged) {
			this.calnotix$devAutoOpenCreativeInventoryLogged = true;
			Initializer.LOGGER.info("Dev auto-open creative inventory requested via {} or {}",
					"calnotix.devAutoOpenCreativeInventoryScreen",
					"CALNOTIX_DEV_AUTOOPEN_CREATIVE_INVENTORY_SCREEN");
		}

		if (!devAutoOpenCreativeInventoryEnabled || this.calnotix$devAutoOpenCreativeInventoryTriggered) {
			return;
		}

		// Without a level, player or connection the count restarts.
		if (this.level == null || this.player == null || this.player.connection == null) {
			this.calnotix$devAutoOpenCreativeInventoryTicks = 0;
			return;
		}

		if (this.screen instanceof PauseScreen) {
			this.setScreen(null);
			this.calnotix$devAutoOpenCreativeInventoryTicks = 0;
			return;
		}

		if (this.screen != null) {
			this.calnotix$devAutoOpenCreativeInventoryTicks = 0;
			return;
		}

		this.calnotix$devAutoOpenCreativeInventoryTicks++;
		if (this.calnotix$devAutoOpenCreativeInventoryTicks < CALNOTIX_DEV_AUTOOPEN_CREATIVE_INVENTORY_DELAY_TICKS) {
			return;
		}

		this.calnotix$devAutoOpenCreativeInventoryTriggered = true;
		Initializer.LOGGER.info("Dev auto-open enabled, opening creative inventory screen");
		// The player is switched to creative before the screen opens; the server-side game mode
		// changes only when an integrated server has the player, while the client abilities are
		// set either way.
		this.calnotix$setDevPlayerCreative();
		// Built with the player's enabled feature flags and the operator items tab option.
		this.setScreen(new CreativeModeInventoryScreen(this.player, this.player.connection.enabledFeatures(), this.options.operatorItemsTab().get()));
	}

	@Inject(method = "runTick", at = @At("TAIL"))
	private void calnotix$autoOpenChatScreen(boolean renderLevel, CallbackInfo ci) {
		// Opens chat with prefilled text once no screen is open; like the creative hook it does
		// not wait for rendering to be enabled.
		boolean devAutoOpenChatEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenChatScreen")
				|| Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_CHAT_SCREEN")));

		if (devAutoOpenChatEnabled && !calnotix$devAutoOpenChatLogged) {
			this.calnotix$devAutoOpenChatLogged = true;
			Initializer.LOGGER.info("Dev auto-open chat requested via {} or {}",
					"calnotix.devAutoOpenChatScreen",
					"CALNOTIX_DEV_AUTOOPEN_CHAT_SCREEN");
		}

		if (!devAutoOpenChatEnabled || this.calnotix$devAutoOpenChatTriggered) {
			return;
		}

		if (this.level == null || this.player == null) {
			this.calnotix$devAutoOpenChatTicks = 0;
			return;
		}

		if (this.screen instanceof PauseScreen) {
			this.setScreen(null);
			this.calnotix$devAutoOpenChatTicks = 0;
			return;
		}

		if (this.screen != null) {
			this.calnotix$devAutoOpenChatTicks = 0;
			return;
		}

		this.calnotix$devAutoOpenChatTicks++;
		if (this.calnotix$devAutoOpenChatTicks < CALNOTIX_DEV_AUTOOPEN_CHAT_DELAY_TICKS) {
			return;
		}

		this.calnotix$devAutoOpenChatTriggered = true;
		Initializer.LOGGER.info("Dev auto-open enabled, opening chat screen");
		this.setScreen(new ChatScreen("calnotix validation"));
	}

	@Inject(method = "runTick", at = @At("TAIL"))
	private void calnotix$autoOpenTextEntryScreen(boolean renderLevel, CallbackInfo ci) {
		// Opens the text entry validation screen after 20 qualifying ticks; it does not check the
		// current screen, so it replaces whatever is open, with a new PauseScreen as parent.
		boolean devAutoOpenTextEntryEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenTextEntryScreen")
				|| Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_TEXT_ENTRY_SCREEN")));

		if (devAutoOpenTextEntryEnabled && !calnotix$devAutoOpenTextEntryLogged) {
			this.calnotix$devAutoOpenTextEntryLogged = true;
			Initializer.LOGGER.info("Dev auto-open text entry requested via {} or {}",
					"calnotix.devAutoOpenTextEntryScreen",
					"CALNOTIX_DEV_AUTOOPEN_TEXT_ENTRY_SCREEN");
		}

		if (!devAutoOpenTextEntryEnabled || this.calnotix$devAutoOpenTextEntryTriggered) {
			return;
		}

		// Rendering must be on and a player present; any screen already open is left for the new
		// one to replace.
		if (this.level == null || this.noRender || this.player == null) {
			this.calnotix$devAutoOpenTextEntryTicks = 0;
			return;
		}

		this.calnotix$devAutoOpenTextEntryTicks++;
		if (this.calnotix$devAutoOpenTextEntryTicks < CALNOTIX_DEV_AUTOOPEN_TEXT_ENTRY_DELAY_TICKS) {
			return;
		}

		this.calnotix$devAutoOpenTextEntryTriggered = true;
		Initializer.LOGGER.info("Dev auto-open enabled, opening text entry validation screen");
		this.pauseGame(false);
		this.setScreen(new TextEntryValidationScreen(new PauseScreen(true)));
	}

	@Inject(method = "runTick", at = @At("TAIL"))
	private void calnotix$autoOpenWidgetValidationScreen(boolean renderLevel, CallbackInfo ci) {
		// Same pattern as the text entry hook with a 24-tick delay and the widget validation
		// screen.
		boolean devAutoOpenWidgetsEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenWidgetValidationScreen")
				|| Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_WIDGETS_SCREEN")));

		if (devAutoOpenWidgetsEnabled && !calnotix$devAutoOpenWidgetsLogged) {
			this.calnotix$devAutoOpenWidgetsLogged = true;
			Initializer.LOGGER.info("Dev auto-open widget validation requested via {} or {}",
					"calnotix.devAutoOpenWidgetValidationScreen",
					"CALNOTIX_DEV_AUTOOPEN_WIDGETS_SCREEN");
		}

		if (!devAutoOpenWidgetsEnabled || this.calnotix$devAutoOpenWidgetsTriggered) {
			return;
		}

		if (this.level == null || this.noRender || this.player == null) {
			this.calnotix$devAutoOpenWidgetsTicks = 0;
			return;
		}

		this.calnotix$devAutoOpenWidgetsTicks++;
		if (this.calnotix$devAutoOpenWidgetsTicks < CALNOTIX_DEV_AUTOOPEN_WIDGETS_DELAY_TICKS) {
			return;
		}

		this.calnotix$devAutoOpenWidgetsTriggered = true;
		Initializer.LOGGER.info("Dev auto-open enabled, opening widget validation screen");
		this.pauseGame(false);
		this.setScreen(new WidgetValidationScreen(new PauseScreen(true)));
	}

	@Inject(method = "runTick", at = @At("TAIL"))
	private void calnotix$autoOpenItemGridScreen(boolean renderLevel, CallbackInfo ci) {
		// Same pattern with a 28-tick delay and the item grid validation screen.
		boolean devAutoOpenItemGridEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenItemGridScreen")
				|| Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_ITEM_GRID_SCREEN")));

		if (devAutoOpenItemGridEnabled && !calnotix$devAutoOpenItemGridLogged) {
			this.calnotix$devAutoOpenItemGridLogged = true;
			Initializer.LOGGER.info("Dev auto-open item grid requested via {} or {}",
					"calnotix.devAutoOpenItemGridScreen",
					"CALNOTIX_DEV_AUTOOPEN_ITEM_GRID_SCREEN");
		}

		if (!devAutoOpenItemGridEnabled || this.calnotix$devAutoOpenItemGridTriggered) {
			return;
		}

		if (this.level == null || this.noRender || this.player == null) {
			this.calnotix$devAutoOpenItemGridTicks = 0;
			return;
		}

		this.calnotix$devAutoOpenItemGridTicks++;
		if (this.calnotix$devAutoOpenItemGridTicks < CALNOTIX_DEV_AUTOOPEN_ITEM_GRID_DELAY_TICKS) {
			return;
		}

		this.calnotix$devAutoOpenItemGridTriggered = true;
		Initializer.LOGGER.info("Dev auto-open enabled, opening item grid validation screen");
		this.pauseGame(false);
		this.setScreen(new ItemGridValidationScreen(new PauseScreen(true)));
	}

	@Inject(method = "runTick", at = @At("TAIL"))
	private void calnotix$autoOpenContainerScreen(boolean renderLevel, CallbackInfo ci) {
		// Same pattern with a 32-tick delay; ContainerValidationScreen.create builds the screen
		// for the given player.
		boolean devAutoOpenContainerEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenContainerScreen")
				|| Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_CONTAINER_SCREEN")));

		if (devAutoOpenContainerEnabled && !calnotix$devAutoOpenContainerLogged) {
			this.calnotix$devAutoOpenContainerLogged = true;
			Initializer.LOGGER.info("Dev auto-open container validation requested via {} or {}",
					"calnotix.devAutoOpenContainerScreen",
					"CALNOTIX_DEV_AUTOOPEN_CONTAINER_SCREEN");
		}

		if (!devAutoOpenContainerEnabled || this.calnotix$devAutoOpenContainerTriggered) {
			return;
		}

		if (this.level == null || this.noRender || this.player == null) {
			this.calnotix$devAutoOpenContainerTicks = 0;
			return;
		}

		this.calnotix$devAutoOpenContainerTicks++;
		if (this.calnotix$devAutoOpenContainerTicks < CALNOTIX_DEV_AUTOOPEN_CONTAINER_DELAY_TICKS) {
			return;
		}

		this.calnotix$devAutoOpenContainerTriggered = true;
		Initializer.LOGGER.info("Dev auto-open enabled, opening container validation screen");
		this.pauseGame(false);
		this.setScreen(ContainerValidationScreen.create(this.player));
	}

	/**
	 * Makes the local player creative for the creative inventory hook.
	 */
	@Unique
	private void calnotix$setDevPlayerCreative() {
		MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
		if (server != null) {
			// The server player is looked up by the client player's UUID; if the integrated server
			// or that player is missing, only the client abilities change.
			ServerPlayer serverPlayer = server.getPlayerList().getPlayer(this.player.getUUID());
			if (serverPlayer != null) {
				serverPlayer.setGameMode(GameType.CREATIVE);
			}
		}

		// Client-side abilities are set directly and then onUpdateAbilities is called, so flight,
		// instant build and invulnerability are set on the client even when no integrated server
		// exists.
		this.player.getAbilities().mayfly = true;
		this.player.getAbilities().instabuild = true;
		this.player.getAbilities().invulnerable = true;
		this.player.onUpdateAbilities();
	}

    /**
     * Per-frame driver of the camera sequence. Each call does one of: close a blocking screen, run
     * the exit machine, advance a pending capture, or wait for, initialise and settle the current
     * step. A step's life is: apply pose, wait until ready and settled, schedule the capture,
     * request it from the renderer after the capture delay, poll until completed, record, then
     * advance.
     */
    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$debugCameraSequence(boolean renderLevel, CallbackInfo ci) {
        boolean enabled = calnotix$devFeaturesEnabled() && Boolean.getBoolean("calnotix.dev.debugCameraSequence");
        if (!enabled) {
            return;
        }

        // First enabled call: focus-loss pausing is saved and turned off, so an unfocused window
        // keeps running the sequence; the saved value is restored during the exit quiesce.
        if (!this.calnotix$devCameraSequenceLogged) {
            this.calnotix$cloudOriginalPauseOnFocusLoss = this.options.pauseOnLostFocus;
            this.options.pauseOnLostFocus = false;
            this.calnotix$devCameraSequenceLogged = true;
            Initializer.LOGGER.info("Dev camera sequence requested via {}", "calnotix.dev.debugCameraSequence");
        }

        // A pause screen is closed and the settle count restarts, unless the GUI audit is active.
        if (this.screen instanceof PauseScreen && !GuiFinalAudit.active()) {
            this.setScreen(null);
            this.calnotix$devCameraSequenceStepTicks = 0;
            return;
        }

        // A death screen triggers one client respawn; later death screens are only closed. Either
        // way the settle count restarts.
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

        if (this.calnotix$devCameraSequenceFinished) {
            this.calnotix$handleCameraSequenceExit();
            return;
        }

        // No progress without a level, player and rendering; an open screen blocks progress except
        // during the GUI audit.
        if (this.level == null || this.player == null || this.noRender || (this.screen != null && !GuiFinalAudit.active())) {
            return;
        }

        // Capture branch: keeps the world pinned to the step while the renderer works, then
        // requests, polls and records the capture.
        if (this.calnotix$devCameraSequencePendingCapture != null) {
            CameraStep pendingStep = this.calnotix$devCameraSequencePendingCapture;

            // Dimension steps were applied once by teleport, so only their rotation, including the
            // previous-tick values used for interpolation, is re-pinned on each waiting tick.
            if (!pendingStep.dimension().isEmpty()) {
                this.player.setYRot(pendingStep.yaw());
                this.player.yRotO = pendingStep.yaw();
                this.player.setXRot(pendingStep.pitch());
                this.player.xRotO = pendingStep.pitch();
                this.player.setYHeadRot(pendingStep.yaw());
                this.player.yHeadRotO = pendingStep.yaw();
            }
            // For shadow receiver and sky celestial kinds, matched by prefix, the whole step,
            // position included, is re-applied on every waiting tick.
            if (System.getProperty("calnotix.dev.debugCameraSequenceKind", "").startsWith("shadow_receiver_")
                    || System.getProperty("calnotix.dev.debugCameraSequenceKind", "").startsWith("sky_celestial")) {
                this.calnotix$applyCameraStep(pendingStep);
            }
            // Time and weather are held on each waiting tick so they cannot drift between
            // scheduling and capture.
            this.calnotix$holdCameraSequenceWorldState(pendingStep);
            this.calnotix$devCameraSequencePendingCaptureTicks++;
            // GuiFinalAudit.consecutivePause receives the running count of capture-wait ticks.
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
            // The request waits for the capture delay: with the default 2, the first waiting tick
            // returns, the second sends the request, and later ticks poll.
            if (renderedFrames < this.calnotix$cameraSequenceCaptureDelayTicks()) {
                return;
            }

            // Id 0 means not yet requested: the renderer is asked to capture into the sequence
            // folder under the step name, and this tick ends.
            if (this.calnotix$devCameraSequencePendingCaptureRequestId == 0L) {
                // The folder defaults to run/camera-sequence; calnotix$recordCameraStep later
                // looks for the PNG under the same folder and name.
                Path outputDir = Path.of(System.getProperty("calnotix.dev.debugCameraSequenceDir", "run/camera-sequence"));
                Renderer renderer = Renderer.getInstance();
                // Without a renderer the run is marked finished straight away and the step is not
                // recorded.
                if (renderer == null) {
                    Initializer.LOGGER.error("Dev camera sequence capture failed step={} reason=renderer_unavailable", pendingStep.name());
                    this.calnotix$devCameraSequenceFinished = true;
                    return;
                }
                // The returned id is stored; later ticks poll its status instead of asking again.
                this.calnotix$devCameraSequencePendingCaptureRequestId =
                        renderer.requestDevCameraCapture(outputDir, pendingStep.name());
                Initializer.LOGGER.info("Dev camera sequence capture request step={} requestId={} safeBoundary=pre_present",
                        pendingStep.name(), this.calnotix$devCameraSequencePendingCaptureRequestId);
                return;
            }

            Renderer renderer = Renderer.getInstance();
            // A missing renderer counts as a failed capture.
            DevCameraCaptureHandoff.Status captureStatus = renderer == null
                    ? DevCameraCaptureHandoff.Status.FAILED
                    : renderer.devCameraCaptureStatus(this.calnotix$devCameraSequencePendingCaptureRequestId);
            if (captureStatus == DevCameraCaptureHandoff.Status.PENDING) {
                return;
            }
            // Any status other than PENDING or COMPLETED ends the sequence and starts the exit
            // when the exit property is set; the step is not recorded.
            if (captureStatus != DevCameraCaptureHandoff.Status.COMPLETED) {
                Initializer.LOGGER.error("Dev camera sequence capture failed step={} requestId={} status={}; sequence will not count this as PASS",
                        pendingStep.name(), this.calnotix$devCameraSequencePendingCaptureRequestId, captureStatus);
                this.calnotix$devCameraSequenceFinished = true;
                if (Boolean.getBoolean("calnotix.dev.debugCameraSequenceExit")) {
                    this.calnotix$beginCameraSequenceExit();
                }
                return;
            }
            // Completion: the step is recorded, every pending field is cleared, the index advances
            // and AppliedStep is reset so the next step is applied on the next tick; settle and
            // chunk wait counts restart.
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

        // Initial delay counted in qualifying ticks; with the default 80 the sequence initialises
        // on the 80th.
        this.calnotix$devCameraSequenceTicks++;
        if (this.calnotix$devCameraSequenceTicks < this.calnotix$cameraSequenceInitialDelayTicks()) {
            return;
        }

        // One-time setup: safety, mouse release, base position, optional probe and cleanup work,
        // then scene preparation for the chosen kind.
        if (!this.calnotix$devCameraSequenceInitialized) {
            // Safety setup runs before the base position is read; it acts only on the protected
            // validation world.
            this.calnotix$configureValidationWorldSafety();
            this.calnotix$devCameraSequenceInitialized = true;
            ((Minecraft) (Object) this).mouseHandler.releaseMouse();
            // The player's position now becomes the origin for every step offset and scene layout.
            this.calnotix$devCameraBaseX = this.player.getX();
            this.calnotix$devCameraBaseY = this.player.getY();
            this.calnotix$devCameraBaseZ = this.player.getZ();
            // The ice-water probe prepares around the base before the step list, which reads its
            // offsets, is first built.
            if (IceWaterProbe.ACTIVE) IceWaterProbe.prepare(this.calnotix$devCameraBaseX, this.calnotix$devCameraBaseY, this.calnotix$devCameraBaseZ);
            // The kind is read here for the initialisation branches; the step list and scene
            // methods read it again themselves.
            String sequenceKind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
                    .trim().toLowerCase(Locale.ROOT);
            // The natural water kind only logs a warning here; its step list is still used.
            if ("water_surface_natural".equals(sequenceKind)) {
                Initializer.LOGGER.warn("Natural water camera fixtures are not part of the stock renderer validation harness");
            }
            if ("world_cleanup".equals(sequenceKind)) {
                this.calnotix$cleanupValidationWorld();
            }
            // Verification counts air blocks in the same footprint that
            // calnotix$cleanupValidationWorld clears: x from -308 to -302 is 7 columns and y from
            // 70 to 80 is 11 rows, so a fully cleared wall logs air=77. submit plus join runs the
            // count on the server thread and blocks this tick until it finishes.
            if ("world_cleanup_verify".equals(sequenceKind)) {
                MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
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
            // Entity and block-entity kinds shift the base up 12 blocks before the scenes and the
            // entity are placed relative to it.
            if ("entity".equals(sequenceKind) || "entity_occlusion".equals(sequenceKind)
                    || "block_entities".equals(sequenceKind)
                    || "block_entity".equals(sequenceKind)
                    || "beacon".equals(sequenceKind)) {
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
            // Each prepare call below checks the kind itself and returns when it does not apply;
            // the block edits are queued on the server and land later, which is why entity
            // occlusion steps wait for their ready flag.
            this.calnotix$requestCameraSequenceEntity();
            this.calnotix$prepareEntityOcclusionScene();
            this.calnotix$prepareCloudOcclusionScene();
            this.calnotix$prepareLightingWallScene();
            this.calnotix$prepareWaterScene();
            this.calnotix$prepareBlockEntityScene();
            this.calnotix$prepareWeatherScene();
        }

        // The step list is rebuilt on every tick from properties and the base position, so it must
        // yield the same steps each time for the index to stay meaningful.
        CameraStep[] steps = this.calnotix$cameraSequenceSteps();
        // calnotix.dev.debugCameraSteps keeps only steps whose names appear in its comma-separated
        // list, in the original order; names are compared exactly, without trimming spaces, and a
        // list that matches nothing throws IllegalArgumentException.
        String selectedSteps = System.getProperty("calnotix.dev.debugCameraSteps", "");
        if (!selectedSteps.isBlank()) {
            Set<String> names = Set.copyOf(Arrays.asList(selectedSteps.split(",")));
            steps = Arrays.stream(steps)
                    .filter(s -> names.contains(s.name()))
                    .toArray(CameraStep[]::new);
            if (steps.length == 0) throw new IllegalArgumentException("No camera steps matched " + selectedSteps);
        }
        // Past the last step: with the hold property the last step is re-applied on every tick
        // from then on; otherwise the run is marked finished, optional block-attribute parity is
        // logged, and the exit begins if requested.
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
        // While a performance measurement is running and not complete, the step is neither applied
        // nor advanced.
        if (PerformanceProbe.measuring() && !PerformanceProbe.complete()) return;

        CameraStep step = steps[this.calnotix$devCameraSequenceStep];
        // Records the start time once, when a step first reaches this point, for the minimum
        // settle time below.
        if (this.calnotix$devCameraSequenceTimedStep != this.calnotix$devCameraSequenceStep) {
            this.calnotix$devCameraSequenceTimedStep = this.calnotix$devCameraSequenceStep;
            this.calnotix$devCameraSequenceStepStartedNs = System.nanoTime();
        }
        PerformanceScene.step(step.name());
        // Steps without a dimension are re-applied on every tick so the player stays exactly at
        // the pose; a dimension step is applied once, since applying it teleports.
        if (step.dimension().isEmpty()
                || this.calnotix$devCameraSequenceAppliedStep != this.calnotix$devCameraSequenceStep) {
            this.calnotix$applyCameraStep(step);
            this.calnotix$devCameraSequenceAppliedStep = this.calnotix$devCameraSequenceStep;
        }
        if (step.dimension().isEmpty()) {
            this.calnotix$holdCameraSequenceWorldState(step);
        }

        // A step is ready when its scene flag, if any, is set and, for dimension steps, the client
        // level is in that dimension.
        if (!this.calnotix$cameraSequenceStepReady(step)) {
            return;
        }

        // With the chunk wait enabled, pending chunk builds restart the settle count, so settling
        // counts only ticks after builds went idle or the wait bound was reached.
        if (Boolean.getBoolean("calnotix.dev.debugCameraSequenceWaitForChunks")
                && !this.calnotix$cameraSequenceChunkWaitComplete()) {
            this.calnotix$devCameraSequenceStepTicks = 0;
            return;
        }
        // Performance mode waits for the scene to be ready, arms the probe for this step and waits
        // until the measurement completes before settling.
        if (PerformanceProbe.ENABLED) {
            if (!PerformanceScene.ready()) return;
            PerformanceProbe.arm(step.name());
            if (!PerformanceProbe.complete()) return;
        }
        // Optional wall-clock minimum per step in milliseconds, multiplied by 1,000,000 to compare
        // with System.nanoTime; 500 means the step must have started at least 500,000,000 ns
        // earlier. The default 0 adds no wait.
        if (System.nanoTime() - this.calnotix$devCameraSequenceStepStartedNs
                < Long.getLong("calnotix.devCameraSequenceMinimumSettleMs", 0L) * 1_000_000L) return;
        // With the default 8 settle ticks the capture is scheduled on the 8th tick that passes all
        // checks above.
        this.calnotix$devCameraSequenceStepTicks++;
        if (this.calnotix$devCameraSequenceStepTicks < this.calnotix$cameraSequenceSettleTicks()) {
            return;
        }
        // Scheduling only stores the step; the next ticks go to the capture branch, which sends
        // the request after the capture delay.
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

    /**
     * Answers whether the world is in place for a step: entity occlusion and entity shadow steps
     * need the server-side wall flag, dimension steps need the client level in that dimension, and
     * other steps are ready at once.
     */
    @Unique
    private boolean calnotix$cameraSequenceStepReady(CameraStep step) {
        if (("entity_occlusion".equals(step.name()) || step.name().startsWith("entity_shadow_"))
                && !this.calnotix$devEntityOcclusionSceneReady) {
            return false;
        }

        if (step.dimension().isEmpty()) {
            return true;
        }
        // A dimension step cannot be ready without a client level.
        if (this.level == null) {
            return false;
        }

        String currentDimension = this.level.dimension().location().toString();
        // Storage scope label used only in the log line; unknown ids and the overworld map to
        // world0.
        String expectedScope = switch (step.dimension()) {
            case "minecraft:the_nether" -> "world-1";
            case "minecraft:the_end" -> "world1";
            default -> "world0";
        };
        // Readiness compares the full dimension id, such as minecraft:the_nether, with the level
        // the client is in.
        boolean ready = step.dimension().equals(currentDimension);
        // Logged while the settle count is zero, which is the first ready tick and again after any
        // restart of the count.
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

    /**
     * Returns true when chunk builds are idle or, with a positive bound, once the wait reaches it.
     * Example with WaitMaxTicks 200: the 200th non-idle tick gives up waiting and lets the step
     * settle; a bound of 0 or an unset property waits without limit.
     */
    @Unique
    private boolean calnotix$cameraSequenceChunkWaitComplete() {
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
        // The bound goes through calnotix$getIntProperty, so it is never negative and defaults to
        // 0.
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

    /**
     * Called when the sequence ends normally or a capture fails, in both cases only when the exit
     * property is set; the first call starts quiescing and later calls do nothing.
     */
    @Unique
    private void calnotix$beginCameraSequenceExit() {
        // Starting the exit is idempotent; only NONE moves to QUIESCING.
        if (this.calnotix$devCameraSequenceExitState != CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_NONE) {
            return;
        }
        this.calnotix$devCameraSequenceExitState = CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_QUIESCING;
        this.calnotix$devCameraSequenceExitTicks = 0;
        Initializer.LOGGER.info("Dev camera sequence exit requested via {}", "calnotix.dev.debugCameraSequenceExit");
        Initializer.LOGGER.info("Dev camera sequence capture done; entering quiesce before world disconnect");
    }

    /**
     * Advances the exit state machine by one phase step per call, counting ticks in the current
     * phase. It does nothing unless the exit property is set and the state is QUIESCING,
     * DISCONNECTING or STOPPING.
     */
    @Unique
    private void calnotix$handleCameraSequenceExit() {
        if (!Boolean.getBoolean("calnotix.dev.debugCameraSequenceExit")
                || this.calnotix$devCameraSequenceExitState == CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_DONE
                || this.calnotix$devCameraSequenceExitState == CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_NONE) {
            return;
        }
        // The counter advances before the phase handler runs, so a phase that needs N ticks acts
        // on the Nth call.
        this.calnotix$devCameraSequenceExitTicks++;

        switch (this.calnotix$devCameraSequenceExitState) {
            case CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_QUIESCING -> this.calnotix$handleCameraSequenceQuiesce();
            case CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_DISCONNECTING -> this.calnotix$handleCameraSequenceDisconnect();
            // DONE is set before stop so later ticks return early. Without the normal-shutdown
            // property the JVM exits with status 0 right after stop; with it, the client closes
            // through its own life cycle.
            case CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_STOPPING -> {
                this.calnotix$devCameraSequenceExitState = CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_DONE;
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

    /**
     * Ends quiescing after at least the minimum ticks and either idle chunk builds or the maximum.
     * With defaults 60 and 240: idle at tick 70 moves on at 70, never idle moves on at 240. If an
     * override makes the minimum larger than the maximum, the minimum alone decides.
     */
    @Unique
    private void calnotix$handleCameraSequenceQuiesce() {
        int minTicks = this.calnotix$getIntProperty("calnotix.dev.debugCameraSequenceExitQuiesceTicks", CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_QUIESCE_TICKS);
        int maxTicks = this.calnotix$getIntProperty("calnotix.dev.debugCameraSequenceExitMaxQuiesceTicks", CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_MAX_QUIESCE_TICKS);
        boolean chunkIdle = this.calnotix$chunkBuildsIdle();
        if (this.calnotix$devCameraSequenceExitTicks < minTicks
                || (!chunkIdle && this.calnotix$devCameraSequenceExitTicks < maxTicks)) {
            return;
        }

        Initializer.LOGGER.info("Dev camera sequence quiesce complete ticks={} chunkBuildIdle={}",
                this.calnotix$devCameraSequenceExitTicks, chunkIdle);
        // State and counter move before the disconnect work, so the disconnect phase counts from
        // the next tick.
        this.calnotix$devCameraSequenceExitState = CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_DISCONNECTING;
        this.calnotix$devCameraSequenceExitTicks = 0;
        Initializer.LOGGER.info("Dev camera sequence world disconnect requested");
        // The server is captured before the disconnect and kept in a field for the next phase.
        MinecraftServer cloudServer = ((Minecraft) (Object) this).getSingleplayerServer();
        this.calnotix$disconnectingDevServer = cloudServer;
        // If mob loot was suppressed, the original rule is written back on the server thread and
        // the client waits for it with join, so the value is restored before the world is left.
        if (cloudServer != null && this.calnotix$cloudOriginalMobLoot != null) {
            cloudServer.submit(() -> {
                cloudServer.overworld().getGameRules()
                        .getRule(GameRules.RULE_DOMOBLOOT)
                        .set(this.calnotix$cloudOriginalMobLoot, cloudServer);
                Initializer.LOGGER.info("CLOUD_PROBE_MOB_LOOT restored={}", this.calnotix$cloudOriginalMobLoot);
            }).join();
        }
        // The level disconnects first, then clearLevel tears down the client world and shows a new
        // title screen; pauseOnLostFocus is restored afterwards.
        if (this.level != null) {
            this.level.disconnect();
        }
        this.clearLevel(new TitleScreen());
        if (this.calnotix$cloudOriginalPauseOnFocusLoss != null) {
            this.options.pauseOnLostFocus = this.calnotix$cloudOriginalPauseOnFocusLoss;
        }
    }

    /**
     * Moves to STOPPING only when the captured server's thread is no longer alive, the title
     * screen is showing and the phase has lasted at least the disconnect ticks, 60 by default. The
     * count runs from the start of the phase, so time spent waiting for the server also counts
     * toward it.
     */
    @Unique
    private void calnotix$handleCameraSequenceDisconnect() {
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
        this.calnotix$devCameraSequenceExitState = CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_STOPPING;
        this.calnotix$devCameraSequenceExitTicks = 0;
    }

    /**
     * Counts as idle when no world renderer or task dispatcher exists, so a torn-down renderer
     * does not hold up the exit or a chunk wait.
     */
    @Unique
    private boolean calnotix$chunkBuildsIdle() {
        WorldRenderer worldRenderer = WorldRenderer.getInstance();
        if (worldRenderer == null) {
            return true;
        }
        TaskDispatcher taskDispatcher = worldRenderer.getTaskDispatcher();
        return taskDispatcher == null || !taskDispatcher.hasPendingWork();
    }

    /**
     * Reads an integer property with a floor of zero: unset or blank gives the default, -5 gives
     * 0, and text such as abc logs a warning and gives the default.
     */
    @Unique
    private int calnotix$getIntProperty(String property, int defaultValue) {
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

    /**
     * Logs screen and overlay changes and also settles the auto-load state: success when a level
     * and player appear, failure when a datapack load failure screen appears.
     */
    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$logActiveScreenState(boolean renderLevel, CallbackInfo ci) {
        if (!this.calnotix$devFeaturesEnabled()) {
            return;
        }

        // No screen is logged as the text null, so a change to no screen is logged as well.
        String currentScreenClass = this.screen == null ? "null" : this.screen.getClass().getName();
        boolean overlayPresent = this.overlay != null;
        if (!currentScreenClass.equals(this.calnotix$lastLoggedScreenClass)
                || overlayPresent != this.calnotix$lastLoggedOverlayPresent) {
            this.calnotix$lastLoggedScreenClass = currentScreenClass;
            this.calnotix$lastLoggedOverlayPresent = overlayPresent;
            Initializer.LOGGER.info("Active screen state screen={} overlay={}", currentScreenClass, overlayPresent);
        }

        // Either pending state becomes LOADED the first time a level and player both exist; the
        // status line also reports whether the camera sequence is enabled.
        if ((this.calnotix$devAutoLoadState == CALNOTIX_DEV_AUTOLOAD_REQUESTED || this.calnotix$devAutoLoadState == CALNOTIX_DEV_AUTOLOAD_LOADING)
                && !this.calnotix$devAutoLoadSuccessLogged
                && this.level != null
                && this.player != null) {
            this.calnotix$devAutoLoadState = CALNOTIX_DEV_AUTOLOAD_LOADED;
            this.calnotix$devAutoLoadSuccessLogged = true;
            Initializer.LOGGER.info("Dev auto-load world status requested={} actual={} loadSuccess=true shaderCameraHarness={}",
                    this.calnotix$devAutoLoadRequestedWorld == null || this.calnotix$devAutoLoadRequestedWorld.isEmpty()
                            ? "<auto>" : this.calnotix$devAutoLoadRequestedWorld,
                    this.calnotix$devAutoLoadActualWorld,
                    Boolean.getBoolean("calnotix.dev.debugCameraSequence"));
        }

        // A datapack failure screen during loading marks the attempt failed and stops the client
        // so the run does not continue.
        if ((this.calnotix$devAutoLoadState == CALNOTIX_DEV_AUTOLOAD_REQUESTED || this.calnotix$devAutoLoadState == CALNOTIX_DEV_AUTOLOAD_LOADING)
                && !this.calnotix$devAutoLoadFailureLogged
                && this.screen instanceof DatapackLoadFailureScreen) {
            this.calnotix$devAutoLoadState = CALNOTIX_DEV_AUTOLOAD_FAILED;
            this.calnotix$devAutoLoadFailureLogged = true;
            Initializer.LOGGER.warn("Dev auto-load world status requested={} actual={} loadSuccess=false screen={} abortingDiagnosticRun=true",
                    this.calnotix$devAutoLoadRequestedWorld == null || this.calnotix$devAutoLoadRequestedWorld.isEmpty()
                            ? "<auto>" : this.calnotix$devAutoLoadRequestedWorld,
                    this.calnotix$devAutoLoadActualWorld,
                    currentScreenClass);
            ((Minecraft) (Object) this).stop();
        }
    }

    /**
     * Picks the world id for auto-load. An explicit override is returned as given, even when that
     * world does not exist.
     */
    @Unique
    private String calnotix$findAutoLoadWorldId() {
        String requestedWorld = System.getProperty("calnotix.devAutoLoadWorld", "").trim();
        if (!requestedWorld.isEmpty()) {
            Initializer.LOGGER.info("Dev auto-load world override {}={}", "calnotix.devAutoLoadWorld", requestedWorld);
            return requestedWorld;
        }

        // Example: Demo_World exists but cannot be opened and Demo_World_1 does not exist, so
        // Demo_World_1 is returned and later created.
        for (int i = 0; i < CALNOTIX_DEV_WORLD_CANDIDATE_LIMIT; i++) {
            String candidate = i == 0 ? "Demo_World" : "Demo_World_" + i;
            if (!this.levelSource.levelExists(candidate)) {
                return candidate;
            }
            // For an existing slot, opening a storage access and closing it straight away through
            // try-with-resources tests whether it can be used; an IOException or
            // ContentValidationException moves on to the next name.
            try (LevelStorageSource.LevelStorageAccess ignored = this.levelSource.validateAndCreateAccess(candidate)) {
                return candidate;
            } catch (IOException | ContentValidationException exception) {
                // The log says locked for either caught exception, validation failures included.
                Initializer.LOGGER.warn("Dev auto-load world {} is locked, trying next candidate", candidate);
            }
        }

        // Null only when all eight candidates exist and none could be opened.
        return null;
    }

    /**
     * Combines the static dev flag with a guard for harnesses that change the world: if any of
     * them is requested, a level.dat must exist under the folder named by
     * calnotix.devWorldSnapshot, otherwise IllegalStateException is thrown. The check repeats on
     * every call, and most dev hooks call this every frame.
     */
    @Unique
    private boolean calnotix$devFeaturesEnabled() {
        if (!CALNOTIX_DEV_FEATURES_ENABLED) {
            return false;
        }
        // These are the harnesses the snapshot check applies to; the properties and the
        // environment variable are read on each call.
        boolean mutating = Boolean.getBoolean("calnotix.dev.debugCameraSequence")
                || Boolean.getBoolean("calnotix.devLifecycleValidation")
                || Boolean.getBoolean("calnotix.devDimensionTransitionProbe")
                || Boolean.getBoolean("calnotix.devAutoOpenCreativeInventoryScreen")
                || Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_CREATIVE_INVENTORY_SCREEN"));
        // With the property unset the path checked is level.dat inside a folder named missing.
        if (mutating && !Files.isRegularFile(Path.of(System.getProperty("calnotix.devWorldSnapshot", "missing"), "level.dat"))) {
            throw new IllegalStateException("Mutating DEV harness requires scripts/run-world-validation.ps1 snapshot protection");
        }
        return true;
    }

    /**
     * True only when auto-load was asked for VulkanValidationWorld by name and loaded it; a world
     * opened without auto-load leaves the actual name null, so it is never treated as protected.
     */
    @Unique
    private boolean calnotix$isProtectedValidationWorld() {
        return "VulkanValidationWorld".equals(this.calnotix$devAutoLoadActualWorld)
                && "VulkanValidationWorld".equals(System.getProperty("calnotix.devAutoLoadWorld", "").trim());
    }

    /**
     * Ticks both probes every frame; this hook does not check the dev flag itself.
     */
    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$visualRecoveryCaptureReadiness(boolean renderLevel, CallbackInfo ci) {
        VisualRecoveryProbe.tick((Minecraft) (Object) this);
        TextureParityProbe.tick((Minecraft) (Object) this);
    }

    /**
     * Puts the protected validation world into a safe state: creative, peaceful, no mob spawning
     * and an invulnerable player, then saves. The server work runs with submit and join, so the
     * client tick waits until it is done; other worlds are left alone.
     */
    @Unique
    private void calnotix$configureValidationWorldSafety() {
        if (!this.calnotix$isProtectedValidationWorld()) {
            return;
        }
        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null || this.player == null) {
            // The setup needs the integrated server and the client player; without them it throws
            // instead of carrying on.
            throw new IllegalStateException("Validation safety requires an integrated player");
        }
        // The UUID is read on the client before the task is queued and used on the server to find
        // the player.
        UUID playerId = this.player.getUUID();
        server.submit(() -> {
            ServerLevel world = server.overworld();
            server.getWorldData().setGameType(GameType.CREATIVE);
            server.setDifficulty(Difficulty.PEACEFUL, true);
            world.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
            ServerPlayer serverPlayer = server.getPlayerList().getPlayer(playerId);
            // A missing server player throws inside the server task; join then rethrows it on the
            // client thread wrapped in a CompletionException.
            if (serverPlayer == null) {
                throw new IllegalStateException("Validation player is not present on the integrated server");
            }
            serverPlayer.setGameMode(GameType.CREATIVE);
            serverPlayer.getAbilities().invulnerable = true;
            serverPlayer.onUpdateAbilities();
            // The world is saved before the sequence starts changing anything.
            server.saveEverything(false, true, true);
            Initializer.LOGGER.info("VALIDATION_WORLD_SAFETY gamemode={} difficulty={} doMobSpawning={}",
                    server.getWorldData().getGameType(),
                    world.getLevelData().getDifficulty(),
                    world.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING));
        }).join();
        // The client copy of the abilities is set as well, so the local player has flight, instant
        // build and invulnerability without waiting for the server.
        this.player.getAbilities().mayfly = true;
        this.player.getAbilities().instabuild = true;
        this.player.getAbilities().invulnerable = true;
        this.player.onUpdateAbilities();
    }

    /**
     * Removes a fixed stone wall from the protected validation world and reapplies the safety
     * settings, on the server thread with join. It throws for any other world or without an
     * integrated server.
     */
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
            int stoneCount = 0;
            boolean artificialWallIntact = true;
            // The wall is only removed when every block of its footprint is plain stone
            for (int x = -308; x <= -302; x++) {
                for (int y = 70; y <= 80; y++) {
                    BlockPos pos = new BlockPos(x, y, 160);
                    BlockState state = world.getBlockState(pos);
                    // A position fails the check when it is not stone or holds a block entity; one
                    // failure keeps the whole wall in place, while matching blocks are still
                    // counted for the log.
                    if (!state.is(Blocks.STONE) || world.getBlockEntity(pos) != null) {
                        artificialWallIntact = false;
                    } else {
                        stoneCount++;
                    }
                }
            }
            // All 77 positions matched: each is set to air with full updates.
            if (artificialWallIntact) {
                for (int x = -308; x <= -302; x++) {
                    for (int y = 70; y <= 80; y++) {
                        world.setBlock(new BlockPos(x, y, 160), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            } else {
                Initializer.LOGGER.info("DEV_WORLD_CLEANUP wallSkipped=true reason=footprint_not_exact stoneBlocks={}", stoneCount);
            }
            server.getWorldData().setGameType(GameType.CREATIVE);
            server.setDifficulty(Difficulty.PEACEFUL, true);
            world.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
            // Unlike the safety setup, cleanup also turns doMobLoot on and saves it.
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

    /**
     * Picks the camera sequence for the capture run. Checks run in a fixed order and the first
     * match wins. The ice-water probe reads the kind property itself. The water_surface_*
     * kinds come next, then the performance probe and the GUI audit, which override every kind
     * tested after them. Moving a block changes which sequence is used when several switches are
     * set at once. Offsets in each step are relative to the camera base fields, not absolute world
     * coordinates.
     */
    @Unique
    private CameraStep[] calnotix$cameraSequenceSteps() {
        // The ice-water probe takes precedence over every kind and uses its own offsets derived
        // from the base position.
        if (IceWaterProbe.ACTIVE) {
            // The four user-like steps share one pose and differ only in name, which
            // calnotix$applyCameraStep hands to IceWaterProbe.step.
            if (IceWaterProbe.USERLIKE) {
                double userX = IceWaterProbe.userLikeXOffset(this.calnotix$devCameraBaseX);
                double userY = IceWaterProbe.userLikeYOffset(this.calnotix$devCameraBaseY);
                double userZ = IceWaterProbe.userLikeZOffset(this.calnotix$devCameraBaseZ);
                return new CameraStep[] {
                        new CameraStep("ice_userlike_high_shader_off_borders_off", 0.0F, 45.0F,
                                userX, userY, userZ, 6000L, "clear"),
                        new CameraStep("ice_userlike_high_shader_on_borders_off", 0.0F, 45.0F,
                                userX, userY, userZ, 6000L, "clear"),
                        new CameraStep("ice_userlike_high_shader_on_borders_on", 0.0F, 45.0F,
                                userX, userY, userZ, 6000L, "clear"),
                        new CameraStep("ice_userlike_high_shader_off_borders_on", 0.0F, 45.0F,
                                userX, userY, userZ, 6000L, "clear"),
                };
            }
            double x = IceWaterProbe.xOffset(this.calnotix$devCameraBaseX);
            double y = IceWaterProbe.yOffset(this.calnotix$devCameraBaseY);
            double z = IceWaterProbe.zOffset(this.calnotix$devCameraBaseZ);
            // Border mode: cases a to d each get an _off and an _on step at the same pose 35
            // blocks above the probe height, eight steps in all.
            if (IceWaterProbe.BORDER) {
                ArrayList<CameraStep> steps = new ArrayList<>();
                for (String host : new String[] {"a", "b", "c", "d"}) {
                    String label = "ice_case_" + host;
                    double caseX = IceWaterProbe.caseXOffset(label, this.calnotix$devCameraBaseX);
                    double caseZ = IceWaterProbe.caseZOffset(label, this.calnotix$devCameraBaseZ);
                    steps.add(new CameraStep(label + "_off", 0.0F, 45.0F,
                            caseX, y + 35.0D, caseZ, 6000L, "clear"));
                    steps.add(new CameraStep(label + "_on", 0.0F, 45.0F,
                            caseX, y + 35.0D, caseZ, 6000L, "clear"));
                }
                return steps.toArray(CameraStep[]::new);
            }
            ArrayList<CameraStep> steps = new ArrayList<>();
            // Close mode: baseline_close, ice_close and removed_close, all three blocks up and
            // three blocks back from the probe point.
            if (Boolean.getBoolean("calnotix.devIceClose")) {
                for (String phase : new String[] { "baseline", "ice" }) {
                    steps.add(new CameraStep(phase + "_close", 0.0F, 25.0F,
                            x, y + 3.0D, z - 3.0D, 6000L, "clear"));
                }
                steps.add(new CameraStep("removed_close", 0.0F, 25.0F,
                        x, y + 3.0D, z - 3.0D, 6000L, "clear"));
                return steps.toArray(CameraStep[]::new);
            }
            // Default probe run: for each phase, radii 0 to 3 move the camera 0, 16, 32 and 48
            // blocks in X, then an overview; one removed_overview follows, 11 steps in all.
            for (String phase : new String[] { "baseline", "ice" }) {
                for (int radius = 0; radius <= 3; radius++) {
                    steps.add(new CameraStep(phase + "_" + radius, 0.0F, 60.0F,
                            x + radius * 16, y + 18.0D, z - 10.0D, 6000L, "clear"));
                }
                steps.add(new CameraStep(phase + "_overview", 0.0F, 45.0F,
                        x, y + 90.0D, z - 90.0D, 6000L, "clear"));
            }
            steps.add(new CameraStep("removed_overview", 0.0F, 45.0F,
                    x, y + 90.0D, z - 90.0D, 6000L, "clear"));
            return steps.toArray(CameraStep[]::new);
        }
        // Kind names are trimmed and lower-cased, so Water_Surface and water_surface select the
        // same sequence; unmatched kinds fall through to the four-step yaw turn at the end.
        String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
                .trim()
                .toLowerCase(Locale.ROOT);
        if ("water_surface_natural".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("natural_surface", 0.0F, 25.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("natural_shoreline", 90.0F, 45.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("natural_distance", 0.0F, 25.0F, 0.0D, 12.0D, -12.0D, 6000L, "clear"),
                    new CameraStep("natural_reverse", 180.0F, 35.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        // Four steps 22 blocks ahead at increasing depth below the base.
        if ("water_surface_underwater".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("01_above_water", 0.0F, 0.0F, 0.0D, -1.30D, 22.0D, 6000L, "clear"),
                    new CameraStep("02_surface_crossing", 0.0F, 0.0F, 0.0D, -1.67D, 22.0D, 6000L, "clear"),
                    new CameraStep("03_underwater_1block_before", 0.0F, 0.0F, 0.0D, -2.67D, 22.0D, 6000L, "clear"),
                    new CameraStep("04_underwater_deep_before", 0.0F, 0.0F, 0.0D, -7.67D, 22.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_fog".equals(kind)) {
            // Shared height offset for this kind; the crossing, sweep and point kinds below use
            // the same value with small offsets around it.
            double surfaceY = -1.661239973645D;
            return new CameraStep[] {
                    new CameraStep("01_above", 0.0F, 0.0F, 0.0D, surfaceY + 1.0D, 22.0D, 6000L, "clear"),
                    new CameraStep("02_just_above", 0.0F, 0.0F, 0.0D, surfaceY + 0.05D, 22.0D, 6000L, "clear"),
                    new CameraStep("03_surface_intersection_before", 0.0F, 0.0F, 0.0D, surfaceY, 22.0D, 6000L, "clear"),
                    new CameraStep("04_just_below_before", 0.0F, 0.0F, 0.0D, surfaceY - 0.05D, 22.0D, 6000L, "clear"),
                    new CameraStep("05_underwater_1block_before", 0.0F, 0.0F, 0.0D, surfaceY - 1.0D, 22.0D, 6000L, "clear"),
                    new CameraStep("06_underwater_deep_before", 0.0F, 0.0F, 0.0D, surfaceY - 5.0D, 22.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_fog_crossing".equals(kind)) {
            // Nine crossing steps; crossing_4 has offset 0 and sits exactly at the shared height,
            // the first four above it and the last four below.
            double[] offsets = {0.30D, 0.20D, 0.10D, 0.05D, 0.0D, -0.05D, -0.10D, -0.20D, -0.30D};
            CameraStep[] steps = new CameraStep[offsets.length];
            for (int i = 0; i < offsets.length; i++) {
                steps[i] = new CameraStep("crossing_" + i, 0.0F, 0.0F, 0.0D,
                        -1.661239973645D + offsets[i], 22.0D, 6000L, "clear");
            }
            return steps;
        }
        if ("water_surface_absorption_crossing".equals(kind)) {
            // Eleven finer steps; crossing_5 is the exact shared height, with offsets down to 0.01
            // on either side.
            double[] offsets = {0.20D, 0.10D, 0.05D, 0.02D, 0.01D, 0.0D, -0.01D, -0.02D, -0.05D, -0.10D, -0.20D};
            CameraStep[] steps = new CameraStep[offsets.length];
            for (int i = 0; i < offsets.length; i++) {
                steps[i] = new CameraStep("crossing_" + i, 0.0F, 0.0F, 0.0D,
                        -1.661239973645D + offsets[i], 22.0D, 6000L, "clear");
            }
            return steps;
        }
        if ("water_surface_stage_sweep".equals(kind)) {
            double[] offsets = {0.10D, 0.05D, 0.02D, 0.01D, 0.0D, -0.01D, -0.02D, -0.05D, -0.10D};
            CameraStep[] steps = new CameraStep[offsets.length];
            for (int i = 0; i < offsets.length; i++) {
                steps[i] = new CameraStep("sweep_" + i, 0.0F, 0.0F, 0.0D,
                        -1.661239973645D + offsets[i], 22.0D, 6000L, "clear");
            }
            return steps;
        }
        if ("water_surface_iris_parity".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("point_above", 0.0F, 0.0F, 0.0D, -1.661239973645D, 22.0D, 6000L, "clear"),
                    new CameraStep("point_below", 0.0F, 0.0F, 0.0D, -1.671239973645D, 22.0D, 6000L, "clear"),
                    new CameraStep("point_deeper", 0.0F, 0.0F, 0.0D, -1.761239973645D, 22.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_gpu_cost".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("gpu_profile", 0.0F, 15.0F, 0.0D, -1.20D, 22.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_absorption_point".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("point_above", -0.017156966F, 0.4575129F, 0.0D, -1.651239973645D, 22.0D, 6000L, "clear"),
                    new CameraStep("point_below", 0.00135693F, 3.8493533F, 0.0D, -1.671239973645D, 22.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_split_deep".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("above_wall", -0.0285F, 17.131271F, 0.0D, -1.651239973645D, 22.0D, 6000L, "clear"),
                    new CameraStep("deep_wall", 0.0F, 0.0F, 0.0D, -6.661239973645D, 22.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_normal_sides".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("point_above", -0.017156966F, 0.4575129F, 0.0D, -1.651239973645D, 22.0D, 6000L, "clear"),
                    new CameraStep("point_below", 0.00135693F, 3.8493533F, 0.0D, -1.671239973645D, 22.0D, 6000L, "clear"),
                    new CameraStep("deep_up", 0.0F, -25.0F, 0.0D, -6.661239973645D, 22.0D, 6000L, "clear"),
            };
        }
        // Combines the two absorption points, the nine-step sweep and two deeper points one and
        // five blocks below the shared height, 13 steps.
        if ("water_surface_draw_trace".equals(kind)) {
            List<CameraStep> steps = new ArrayList<>();
            steps.add(new CameraStep("point_above", -0.017156966F, 0.4575129F, 0.0D,
                    -1.651239973645D, 22.0D, 6000L, "clear"));
            steps.add(new CameraStep("point_below", 0.00135693F, 3.8493533F, 0.0D,
                    -1.671239973645D, 22.0D, 6000L, "clear"));
            double[] offsets = {0.10D, 0.05D, 0.02D, 0.01D, 0.0D, -0.01D, -0.02D, -0.05D, -0.10D};
            for (int i = 0; i < offsets.length; i++) {
                steps.add(new CameraStep("sweep_" + i, 0.0F, 0.0F, 0.0D,
                        -1.661239973645D + offsets[i], 22.0D, 6000L, "clear"));
            }
            steps.add(new CameraStep("deep_1", 0.0F, 0.0F, 0.0D, -2.661239973645D, 22.0D, 6000L, "clear"));
            steps.add(new CameraStep("deep_5", 0.0F, 0.0F, 0.0D, -6.661239973645D, 22.0D, 6000L, "clear"));
            return steps.toArray(CameraStep[]::new);
        }
        if ("water_surface_crossing".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("07_surface_transition_above", 0.0F, 0.0F, 0.0D, -1.50D, 22.0D, 6000L, "clear"),
                    new CameraStep("crossing_01", 0.0F, 0.0F, 0.0D, -1.55D, 22.0D, 6000L, "clear"),
                    new CameraStep("crossing_02", 0.0F, 0.0F, 0.0D, -1.60D, 22.0D, 6000L, "clear"),
                    new CameraStep("crossing_03", 0.0F, 0.0F, 0.0D, -1.65D, 22.0D, 6000L, "clear"),
                    new CameraStep("08_surface_transition_intersect", 0.0F, 0.0F, 0.0D, -1.67D, 22.0D, 6000L, "clear"),
                    new CameraStep("crossing_04", 0.0F, 0.0F, 0.0D, -1.70D, 22.0D, 6000L, "clear"),
                    new CameraStep("crossing_05", 0.0F, 0.0F, 0.0D, -1.75D, 22.0D, 6000L, "clear"),
                    new CameraStep("09_surface_transition_below", 0.0F, 0.0F, 0.0D, -1.80D, 22.0D, 6000L, "clear"),
            };
        }
        // Performance mode: two identical poses, off then on, or on then off with
        // calnotix.performance.reverse. Each carries a dimension, so it teleports once. For
        // entities, water and forest the offsets are the absolute point minus the base, so base X
        // 10 gives offset -410 and the camera lands at X -400, the same point
        // calnotix$dimensionTarget uses.
        if (PerformanceProbe.ENABLED) {
            String scene = PerformanceScene.scene();
            // Scene names nether and end choose those dimensions; every other scene uses the
            // overworld.
            String dimension = scene.equals("nether") ? "minecraft:the_nether"
                    : scene.equals("end") ? "minecraft:the_end" : "minecraft:overworld";
            double x = 0.0D;
            // The open scene lifts the camera 12 blocks, matching the overworld target of base Y
            // plus 12 in calnotix$dimensionTarget.
            double y = scene.equals("open") ? 12.0D : 0.0D;
            double z = 0.0D;
            if (scene.equals("entities") || scene.equals("water") || scene.equals("forest")) {
                x = -400.0D - this.calnotix$devCameraBaseX;
                y = 113.0D - this.calnotix$devCameraBaseY;
                z = 140.0D - this.calnotix$devCameraBaseZ;
            }
            boolean reverse = Boolean.getBoolean("calnotix.performance.reverse");
            return new CameraStep[] {
                    new CameraStep(scene + (reverse ? "_on" : "_off"), 0.0F,
                            scene.equals("water") ? 35.0F : 15.0F, x, y, z, 6000L, "clear", dimension),
                    new CameraStep(scene + (reverse ? "_off" : "_on"), 0.0F,
                            scene.equals("water") ? 35.0F : 15.0F, x, y, z, 6000L, "clear", dimension),
            };
        }
        // GUI audit sequences; every step name is passed to GuiFinalAudit.step when applied and to
        // GuiFinalAudit.capture when recorded.
        if (GuiFinalAudit.active()) {
            ArrayList<CameraStep> steps = new ArrayList<>();
            // Dimension GUI: for each dimension a teleport step plus gui and pause steps without a
            // dimension, then a return to the overworld, ten steps. The index numbers the names,
            // so the nether gets 08_gui_nether and 11_pause_nether.
            if (Boolean.getBoolean("calnotix.devDimensionGui")) {
                int dimensionIndex = 0;
                for (String id : new String[] { "overworld", "the_nether", "the_end" }) {
                    String name = (new String[] { "overworld", "nether", "end" })[dimensionIndex];
                    DimensionTarget target = this.calnotix$dimensionTarget("minecraft:" + id);
                    double x = target.x() - this.calnotix$devCameraBaseX;
                    double y = target.y() - this.calnotix$devCameraBaseY;
                    double z = target.z() - this.calnotix$devCameraBaseZ;
                    steps.add(new CameraStep("world_" + name, 0.0F, 15.0F, x, y, z, 6000L, "clear", "minecraft:" + id));
                    steps.add(new CameraStep(String.format("%02d_gui_%s", 7 + dimensionIndex, name), 0.0F, 15.0F, x, y, z, 6000L, "clear"));
                    steps.add(new CameraStep(String.format("%02d_pause_%s", 10 + dimensionIndex, name), 0.0F, 15.0F, x, y, z, 6000L, "clear"));
                    dimensionIndex++;
                }
                // The final step carries the overworld dimension with zero offsets, so it
                // teleports back to the base.
                steps.add(new CameraStep("return_overworld", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear", "minecraft:overworld"));
                return steps.toArray(CameraStep[]::new);
            }
            if (Boolean.getBoolean("calnotix.devGuiPauseFrames")) {
                for (String name : new String[] { "world", "04_pause", "final_world" }) {
                    steps.add(new CameraStep(name, 0.0F, 15.0F, 0.0D, 12.0D, 0.0D, 6000L, "clear"));
                }
                return steps.toArray(CameraStep[]::new);
            }
            if (Boolean.getBoolean("calnotix.devGuiTooltip")) {
                for (String name : new String[] { "world", "creative_tooltip", "stock_creative_tooltip", "on_return_creative_tooltip", "final_world" }) {
                    steps.add(new CameraStep(name, 0.0F, 15.0F, 0.0D, 12.0D, 0.0D, 6000L, "clear"));
                }
                return steps.toArray(CameraStep[]::new);
            }
            // Default audit: 18 named steps, ten small and restore resize pairs, and final_world,
            // 39 steps; all sit 12 blocks above the base.
            for (String name : new String[] {
                    "01_world", "02_creative", "world_after_creative", "03_chat", "04_pause",
                    "paused_1", "paused_2", "paused_3", "05_options", "06_container",
                    "stock_world", "stock_creative", "stock_chat", "stock_pause", "stock_options",
                    "on_return_creative", "on_return_world", "pause_resize"
            }) {
                steps.add(new CameraStep(name, 0.0F, 15.0F, 0.0D, 12.0D, 0.0D, 6000L, "clear"));
            }
            for (int cycle = 1; cycle <= 10; cycle++) {
                for (String size : new String[] { "small", "restore" }) {
                    steps.add(new CameraStep("resize_" + cycle + "_" + size,
                            0.0F, 15.0F, 0.0D, 12.0D, 0.0D, 6000L, "clear"));
                }
            }
            steps.add(new CameraStep("final_world", 0.0F, 15.0F, 0.0D, 12.0D, 0.0D, 6000L, "clear"));
            return steps.toArray(CameraStep[]::new);
        }
        // Plant lighting kinds centre on the block under the base: offset floor(base) + 0.5 - base
        // puts the camera at the block centre, so base X 10.3 gives offset 0.2 and X 10.5. The
        // orbit centre is 8.5 blocks ahead in Z, and the dripstone focus moves it 11 blocks in X.
        if (kind.startsWith("plant_lighting")) {
            ArrayList<CameraStep> steps = new ArrayList<>();
            double baseX = Math.floor(this.calnotix$devCameraBaseX) + 0.5D - this.calnotix$devCameraBaseX;
            double baseY = Math.floor(this.calnotix$devCameraBaseY) - this.calnotix$devCameraBaseY;
            double baseZ = Math.floor(this.calnotix$devCameraBaseZ) + 8.5D - this.calnotix$devCameraBaseZ;
            // Angles, radius and pitch come from properties with defaults of eight yaws, 10 blocks
            // and 8 degrees; Double.parseDouble and Float.parseFloat throw on malformed values.
            String angles = System.getProperty("calnotix.dev.debugPlantAngles", "0,180,90,45,135,225,270,315");
            double radius = Double.parseDouble(System.getProperty("calnotix.dev.debugPlantRadius", "10"));
            float pitch = Float.parseFloat(System.getProperty("calnotix.dev.debugPlantPitch", "8"));
            if ("dripstone".equalsIgnoreCase(System.getProperty("calnotix.dev.debugPlantFocus", ""))) {
                baseX += 11.0D;
            }
            // Invariance kind: one point on the diagonal at the radius, 10 / sqrt(2), about 7.07
            // blocks toward +X and -Z, viewed at four yaws and three pitches, seven steps.
            if (kind.equals("plant_lighting_invariance")) {
                double diagonal = radius / Math.sqrt(2.0D);
                double invarianceX = baseX + diagonal;
                double invarianceZ = baseZ - diagonal;
                for (int yaw : new int[] { 0, 90, 180, 270 }) {
                    steps.add(new CameraStep("yaw" + yaw, yaw, 8.0F, invarianceX, baseY, invarianceZ, 6000L, "clear"));
                }
                for (int invariancePitch : new int[] { -30, 0, 30 }) {
                    steps.add(new CameraStep("pitch" + invariancePitch, 45.0F, invariancePitch, invarianceX, baseY, invarianceZ, 6000L, "clear"));
                }
                return steps.toArray(CameraStep[]::new);
            }
            // Orbit steps: yaw 0 puts the camera radius blocks toward -Z of the centre and yaw 90
            // radius blocks toward +X. Tokens are parsed with Integer.parseInt, so a non-numeric
            // entry throws NumberFormatException.
            for (String token : angles.split(",")) {
                int yaw = Integer.parseInt(token.trim());
                double angle = Math.toRadians(yaw);
                steps.add(new CameraStep("yaw" + yaw, yaw, pitch,
                        baseX + radius * Math.sin(angle), baseY, baseZ - radius * Math.cos(angle), 6000L, "clear"));
            }
            return steps.toArray(CameraStep[]::new);
        }
        if ("water_surface_dark_stripe_invariance".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("yaw0", 0.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("yaw45", 45.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("yaw90", 90.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("yaw180", 180.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("pitch_minus30", 0.0F, -30.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("pitch0", 0.0F, 0.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("pitch_plus30", 0.0F, 30.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_dark_stripe".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("baseline", 0.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("yaw_minus15", -15.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("yaw_plus15", 15.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("pitch_minus15", 0.0F, 20.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("pitch_plus15", 0.0F, 50.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_dynamic".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("05_water_dynamic_before", 0.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("06_water_dynamic_after_place", 0.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("07_water_dynamic_flow", 0.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("08_water_dynamic_removed", 0.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
            };
        }
        if ("water_surface".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("01_water_surface_before", 0.0F, 22.0F, 0.0D, 2.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("02_water_shoreline_before", 0.0F, 55.0F, -13.0D, 1.0D, 5.0D, 6000L, "clear"),
                    new CameraStep("03_water_distance_before", 0.0F, 18.0F, 0.0D, 6.0D, -15.0D, 6000L, "clear"),
                    new CameraStep("04_waterlogged_before", 0.0F, 45.0F, -2.0D, 2.0D, 9.0D, 6000L, "clear"),
                    new CameraStep("10_underwater_surface", 0.0F, 0.0F, 0.0D, -1.67D, 22.0D, 6000L, "clear"),
                    new CameraStep("11_underwater_1block", 0.0F, 0.0F, 0.0D, -2.67D, 22.0D, 6000L, "clear"),
                    new CameraStep("12_underwater_deep", 0.0F, 0.0F, 0.0D, -7.67D, 22.0D, 6000L, "clear"),
            };
        }
        // The stock names here, 11_stock_world and the stock_ steps, make calnotix$applyCameraStep
        // log a stock toggle request with requested=false.
        if ("sky_celestial_stock".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("control_on_before", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("11_stock_world", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("stock_sun", 0.0F, -90.0F, 0.0D, 200.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("stock_moon", 0.0F, -90.0F, 0.0D, 200.0D, 0.0D, 18000L, "clear"),
                    new CameraStep("control_on_after", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("sky_celestial_world".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("world_ray_visual", 0.0F, 0.0F, 0.0D, 1000.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("sky_celestial_ray".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("ray_pitch0", 0.0F, 0.0F, 0.0D, 1000.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("ray_pitch_minus30", 0.0F, -30.0F, 0.0D, 1000.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("ray_pitch_plus30", 0.0F, 30.0F, 0.0D, 1000.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("sky_celestial_objects".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("09_sun_noon", 0.0F, -50.0F, 0.0D, 200.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("10_sun_sunset", 82.0F, -9.4F, 0.0D, 200.0D, 0.0D, 12000L, "clear"),
                    new CameraStep("11_moon_midnight", 0.0F, -50.0F, 0.0D, 200.0D, 0.0D, 18000L, "clear"),
                    new CameraStep("12_moon_angle", 20.0F, -40.0F, 0.0D, 200.0D, 0.0D, 18000L, "clear"),
                    new CameraStep("sun_yaw", 20.0F, -40.0F, 0.0D, 200.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("sun_movement", 0.0F, -50.0F, 40.0D, 240.0D, 20.0D, 6000L, "clear"),
            };
        }
        if ("sky_celestial".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("01_sky_noon_before", 0.0F, 0.0F, 0.0D, 200.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("02_sky_sunset_before", 90.0F, 0.0F, 0.0D, 200.0D, 0.0D, 12000L, "clear"),
                    new CameraStep("03_sky_midnight_before", 0.0F, 0.0F, 0.0D, 200.0D, 0.0D, 18000L, "clear"),
                    new CameraStep("sky_sunrise", 270.0F, 0.0F, 0.0D, 200.0D, 0.0D, 0L, "clear"),
                    new CameraStep("sky_pitch_minus30", 0.0F, -30.0F, 0.0D, 200.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("sky_pitch_plus30", 0.0F, 30.0F, 0.0D, 200.0D, 0.0D, 6000L, "clear"),
            };
        }
        // Three control steps, one rain step, then ten pairs of shadow_resize steps, 24 in all;
        // the resize names make calnotix$applyCameraStep switch the window between 768 by 432 and
        // 854 by 480.
        if ("shadow_receiver_regression".equals(kind)) {
            List<CameraStep> steps = new ArrayList<>();
            for (String name : new String[] { "control_on_before", "11_stock_world", "control_on_after" }) {
                steps.add(new CameraStep(name, 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"));
            }
            steps.add(new CameraStep("rain_regression", 90.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "rain"));
            for (int cycle = 1; cycle <= 10; cycle++) {
                steps.add(new CameraStep("shadow_resize_" + cycle + "_small",
                        0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"));
                steps.add(new CameraStep("shadow_resize_" + cycle + "_restore",
                        0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"));
            }
            return steps.toArray(new CameraStep[0]);
        }
        // Sweep: 24 yaw and pitch combinations at the base height, six extra pitches, 16 raised
        // views at 20 and 40 blocks, and 12 sunset, night and rain views, 58 steps, then the scene
        // steps. The scene part is shadow_scene_normal alone with the single-frame property,
        // otherwise 11 steps, so a full sweep has 69.
        if ("shadow_receiver_sweep".equals(kind) || "shadow_receiver_scene".equals(kind)) {
            List<CameraStep> steps = new ArrayList<>();
            if ("shadow_receiver_sweep".equals(kind)) {
                for (int yaw = 0; yaw < 360; yaw += 45) {
                    for (int pitch : new int[] { -45, 0, 45 }) {
                        steps.add(new CameraStep("day_y0_yaw" + yaw + "_pitch" + pitch,
                                yaw, pitch, 0.0D, 0.0D, 0.0D, 6000L, "clear"));
                    }
                }
                for (int pitch : new int[] { -60, -30, -15, 15, 30, 60 }) {
                    steps.add(new CameraStep("day_y0_yaw0_pitch" + pitch,
                            0.0F, pitch, 0.0D, 0.0D, 0.0D, 6000L, "clear"));
                }
                for (int y : new int[] { 20, 40 }) {
                    for (int yaw : new int[] { 0, 90, 180, 270 }) {
                        for (int pitch : new int[] { -15, 30 }) {
                            steps.add(new CameraStep("day_y" + y + "_yaw" + yaw + "_pitch" + pitch,
                                    yaw, pitch, 0.0D, y, 0.0D, 6000L, "clear"));
                        }
                    }
                }
                for (String lighting : new String[] { "sunset", "night", "rain" }) {
                    // Sunset uses time 12000 and night 18000, while rain keeps 6000 with rain
                    // weather.
                    long time = "sunset".equals(lighting) ? 12000L : "night".equals(lighting) ? 18000L : 6000L;
                    for (int yaw : new int[] { 0, 90, 180, 270 }) {
                        steps.add(new CameraStep(lighting + "_y0_yaw" + yaw + "_pitch15",
                                yaw, 15.0F, 0.0D, 0.0D, 0.0D, time, "rain".equals(lighting) ? "rain" : "clear"));
                    }
                }
            }
            steps.add(new CameraStep("shadow_scene_normal", 0.0F, 35.0F, 0.0D, 30.0D, 0.0D, 6000L, "clear"));
            if (Boolean.getBoolean("calnotix.dev.debugShadowProbeSingleFrame")) {
                return steps.toArray(new CameraStep[0]);
            }
            for (int yaw : new int[] { 0, 90, 180, 270 }) {
                steps.add(new CameraStep("shadow_scene_yaw" + yaw, yaw, 0.0F, 0.0D, 30.0D, 0.0D, 6000L, "clear"));
            }
            for (int pitch : new int[] { -30, 0, 30 }) {
                steps.add(new CameraStep("shadow_scene_pitch" + pitch,
                        0.0F, pitch, 0.0D, 30.0D, 0.0D, 6000L, "clear"));
            }
            steps.add(new CameraStep("shadow_scene_cube", 0.0F, 30.0F, -10.0D, 22.0D, 0.0D, 6000L, "clear"));
            steps.add(new CameraStep("shadow_scene_tree", 0.0F, 25.0F, 8.0D, 24.0D, 0.0D, 6000L, "clear"));
            steps.add(new CameraStep("shadow_scene_side", 90.0F, 25.0F, 25.0D, 25.0D, 16.0D, 6000L, "clear"));
            return steps.toArray(new CameraStep[0]);
        }
        // Cleanup kinds use dayTime -1 and empty weather, so the single step moves the camera but
        // leaves time and weather alone.
        if ("world_cleanup".equals(kind) || "world_cleanup_verify".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("cleanup_world", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, -1L, ""),
            };
        }
        if ("shadow_band_sweep".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("yaw0_up", 0.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw0_level", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw0_down", 0.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw90_level", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw90_down", 90.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw180_level", 180.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw180_down", 180.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw270_down", 270.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("ground_yaw0", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("ground_yaw90", 90.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("ground_yaw180", 180.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("sunset_yaw0", 0.0F, 10.0F, 0.0D, 0.0D, 0.0D, 12000L, "clear"),
            };
        }
        if ("cloud_final_probe".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("foreground", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("landmark_ground", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("landmark_plus40", 0.0F, 0.0F, 0.0D, 40.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("landmark_plus100", 0.0F, 0.0F, 0.0D, 100.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_binary".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("04_solid_occlusion", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("05_leaf_occlusion", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("06_open_sky", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_direction_acceptance".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("01_direction_pitch_minus30", 0.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("02_direction_pitch_0", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("03_direction_pitch_plus30", 0.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("04_solid_occlusion", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("05_leaf_occlusion", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("06_open_sky", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("07_y_ground", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("08_y_plus40", 0.0F, 0.0F, 0.0D, 40.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("09_y_plus100", 0.0F, 0.0F, 0.0D, 100.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("10_hand_regression", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("far_occlusion", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("control_on_before", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("11_stock_world", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("control_on_after", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_direction_numeric".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("pitch_minus30", 0.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("pitch_0", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("pitch_plus30", 0.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw90", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw180", 180.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw270", 270.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_occlusion_probe".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("foreground_probe", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_homogeneous".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("02_candidate_pitch_minus30", 0.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("03_candidate_pitch_0", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("04_candidate_pitch_plus30", 0.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("05_candidate_yaw90", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("candidate_yaw180", 180.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("candidate_yaw270", 270.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("06_y_ground", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("07_y_plus40", 0.0F, 0.0F, 0.0D, 40.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("08_y_plus100", 0.0F, 0.0F, 0.0D, 100.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("09_foreground_occlusion", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("10_far_occlusion", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_control".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("control_on_before", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("11_stock_world", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("control_on_after", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        // Three poses two blocks apart in X with no time or weather changes.
        if ("translation".equals(kind) || "entity".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("center", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D),
                    new CameraStep("plus_x", 0.0F, 0.0F, 2.0D, 0.0D, 0.0D),
                    new CameraStep("minus_x", 0.0F, 0.0F, -2.0D, 0.0D, 0.0D),
            };
        }
        if ("entity_occlusion".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("entity_occlusion", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("entity_shadow_control".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("entity_shadow_front", 0.0F, 0.0F, 0.0D, 0.0D, -5.0D, 6000L, "clear"),
                    new CameraStep("entity_shadow_diagonal", -25.0F, 4.0F, -5.0D, 0.0D, -3.0D, 6000L, "clear"),
                    new CameraStep("entity_shadow_wall_side", -38.0F, 4.0F, -5.0D, 0.0D, -3.0D, 6000L, "clear"),
            };
        }
        if ("sky".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("sky_day", 0.0F, -35.0F, 0.0D, 96.0D, 0.0D, 1000L, "clear"),
                    new CameraStep("sky_sunset", 0.0F, -20.0F, 0.0D, 96.0D, 0.0D, 12000L, "clear"),
                    new CameraStep("sky_night", 0.0F, -35.0F, 0.0D, 96.0D, 0.0D, 18000L, "clear"),
            };
        }
        if ("celestial".equals(kind) || "sun_moon".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("sun_noon", 0.0F, -90.0F, 0.0D, 96.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("moon_midnight", 0.0F, -90.0F, 0.0D, 96.0D, 0.0D, 18000L, "clear"),
            };
        }
        if ("rain_world_lock".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("01_rain_yaw0", 0.0F, 0.0F, 0.0D, 96.0D, 0.0D, 6000L, "rain"),
                    new CameraStep("02_rain_yaw90", 90.0F, 0.0F, 0.0D, 96.0D, 0.0D, 6000L, "rain"),
                    new CameraStep("03_rain_yaw180", 180.0F, 0.0F, 0.0D, 96.0D, 0.0D, 6000L, "rain"),
                    new CameraStep("04_rain_yaw270", 270.0F, 0.0F, 0.0D, 96.0D, 0.0D, 6000L, "rain"),
                    new CameraStep("05_rain_pitchup", 0.0F, -30.0F, 0.0D, 96.0D, 0.0D, 6000L, "rain"),
                    new CameraStep("06_rain_pitchdown", 0.0F, 30.0F, 0.0D, 96.0D, 0.0D, 6000L, "rain"),
            };
        }
        if ("weather".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("weather_clear", 0.0F, -25.0F, 0.0D, 96.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("weather_rain", 0.0F, -25.0F, 0.0D, 96.0D, 0.0D, 6000L, "rain"),
                    new CameraStep("weather_thunder", 0.0F, -25.0F, 0.0D, 96.0D, 0.0D, 6000L, "thunder"),
            };
        }
        if ("block_entities".equals(kind) || "block_entity".equals(kind) || "beacon".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("block_entities", 0.0F, 24.0F, 0.0D, 3.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("beacon_beam", 0.0F, -18.0F, 0.0D, 3.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("create_waterwheel_cull".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("create_front", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("create_back", 180.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("create_left", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("create_right", 270.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("create_above", 0.0F, -60.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        // Dimension kinds: the closure variant gives five angles in each of the three dimensions,
        // 15 teleport steps; otherwise five steps alternate between the overworld and the other
        // two dimensions.
        if ("dimension".equals(kind) || "dimensions".equals(kind) || "dimension_switch".equals(kind)) {
            if (Boolean.getBoolean("calnotix.devClosureDimensions")) {
                ArrayList<CameraStep> steps = new ArrayList<>();
                for (String id : new String[] { "overworld", "the_nether", "the_end" }) {
                    for (int[] angle : new int[][] { { 0, 0 }, { 90, 0 }, { 180, 0 }, { 0, -30 }, { 0, 30 } }) {
                        steps.add(new CameraStep(id + "_yaw" + angle[0] + "_pitch" + angle[1],
                                angle[0], angle[1], 0.0D, 0.0D, 0.0D, 6000L, "clear", "minecraft:" + id));
                    }
                }
                return steps.toArray(CameraStep[]::new);
            }
            return new CameraStep[] {
                    new CameraStep("dimension_overworld_initial", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear", "minecraft:overworld"),
                    new CameraStep("dimension_nether", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear", "minecraft:the_nether"),
                    new CameraStep("dimension_overworld_return_1", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear", "minecraft:overworld"),
                    new CameraStep("dimension_end", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear", "minecraft:the_end"),
                    new CameraStep("dimension_overworld_return_2", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear", "minecraft:overworld"),
            };
        }
        if ("cloud_pitch".equals(kind) || "pitch".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("pitch_minus_60", 0.0F, -60.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("pitch_minus_30", 0.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("pitch_0", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("pitch_plus_30", 0.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("pitch_plus_60", 0.0F, 60.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_basis".equals(kind) || "cloud_baseline".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("01_pitch_minus30", 0.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("02_pitch_0", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("03_pitch_plus30", 0.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("04_yaw90", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("05_yaw180", 180.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("06_yaw270", 270.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        // Yaw and pitch come from properties parsed with Float.parseFloat; an invalid value throws
        // NumberFormatException.
        if ("cloud_pitch_single".equals(kind) || "pitch_single".equals(kind)) {
            float yaw = Float.parseFloat(System.getProperty("calnotix.dev.debugCameraYaw", "0"));
            float pitch = Float.parseFloat(System.getProperty("calnotix.dev.debugCameraPitch", "0"));
            return new CameraStep[] {
                    new CameraStep("pitch_single", yaw, pitch, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        // Fully property-driven single step; time and weather default to 6000 and clear when their
        // properties are unset.
        if ("cloud_single".equals(kind) || "single".equals(kind)) {
            String name = System.getProperty("calnotix.dev.debugCameraStepName", "cloud_single");
            float yaw = Float.parseFloat(System.getProperty("calnotix.dev.debugCameraYaw", "0"));
            float pitch = Float.parseFloat(System.getProperty("calnotix.dev.debugCameraPitch", "0"));
            double x = Double.parseDouble(System.getProperty("calnotix.dev.debugCameraXOffset", "0"));
            double y = Double.parseDouble(System.getProperty("calnotix.dev.debugCameraYOffset", "0"));
            double z = Double.parseDouble(System.getProperty("calnotix.dev.debugCameraZOffset", "0"));
            // Long.getLong falls back to 6000 when the property is unset or not a number.
            long time = Long.getLong("calnotix.dev.debugCameraTime", 6000L);
            String weather = System.getProperty("calnotix.dev.debugCameraWeather", "clear").trim();
            return new CameraStep[] {
                    new CameraStep(name, yaw, pitch, x, y, z, time, weather),
            };
        }
        if ("cloud_y_fixed_point".equals(kind) || "cloud_fixed_point".equals(kind)) {
            long time = Long.getLong("calnotix.dev.debugCameraTime", 6000L);
            String weather = System.getProperty("calnotix.dev.debugCameraWeather", "clear").trim();
            return new CameraStep[] {
                    new CameraStep("01_cloud_y_ground", 90.0F, -30.0F, 0.0D, 0.0D, 0.0D, time, weather),
                    new CameraStep("02_cloud_y_plus40", 90.0F, -30.0F, 0.0D, 40.0D, 0.0D, time, weather),
                    new CameraStep("03_cloud_y_plus100", 90.0F, -30.0F, 0.0D, 100.0D, 0.0D, time, weather),
            };
        }
        if ("cloud_occlusion".equals(kind) || "occlusion".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("cloud_occlusion", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_distance_altitude".equals(kind) || "cloud_distance".equals(kind) || "cloud_altitude".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("01_y_ground", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("02_y_plus40", 90.0F, 0.0F, 0.0D, 40.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("03_y_plus100", 90.0F, 0.0F, 0.0D, 100.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("04_near_terrain", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("05_far_terrain", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("06_open_sky", 90.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("07_pitch_minus30", 0.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("08_pitch_0", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("09_pitch_plus30", 0.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("10_hand_regression", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("water".equals(kind) || "shoreline".equals(kind) || "underwater".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("open_water_surface", 0.0F, 18.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("shoreline", 0.0F, 26.0F, -5.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("shallow_water", 0.0F, 48.0F, -2.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("looking_down_into_water", 0.0F, 68.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("underwater", 0.0F, 0.0F, 0.0D, -2.0D, 8.0D, 6000L, "clear"),
                    new CameraStep("water_with_nearby_blocks", 25.0F, 20.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("lighting_floor".equals(kind) || "floor".equals(kind) || "lighting_materials".equals(kind)) {
            long time = Long.getLong("calnotix.dev.debugCameraTime", 6000L);
            return new CameraStep[] {
                    new CameraStep("lighting_floor", 0.0F, 65.0F, 0.0D, 0.0D, 0.0D, time, "clear"),
            };
        }
        if ("lighting_wall".equals(kind) || "wall".equals(kind)) {
            long time = Long.getLong("calnotix.dev.debugCameraTime", 6000L);
            return new CameraStep[] {
                    new CameraStep("lighting_wall", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, time, "clear"),
            };
        }
        if ("terrain".equals(kind) || "shadow".equals(kind)) {
            long time = Long.getLong("calnotix.dev.debugCameraTime", 6000L);
            return new CameraStep[] {
                    new CameraStep("terrain_down", 0.0F, 35.0F, 0.0D, 0.0D, 0.0D, time, "clear"),
            };
        }
        if ("terrain_time".equals(kind) || "lighting_time".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("time_1000", 0.0F, 35.0F, 0.0D, 0.0D, 0.0D, 1000L, "clear"),
                    new CameraStep("time_6000", 0.0F, 35.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("time_11000", 0.0F, 35.0F, 0.0D, 0.0D, 0.0D, 11000L, "clear"),
                    new CameraStep("time_13000", 0.0F, 35.0F, 0.0D, 0.0D, 0.0D, 13000L, "clear"),
            };
        }
        // Default: four 90-degree yaw turns at the base with no world state changes.
        return new CameraStep[] {
                new CameraStep("yaw_0", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D),
                new CameraStep("yaw_90", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D),
                new CameraStep("yaw_180", 180.0F, 0.0F, 0.0D, 0.0D, 0.0D),
                new CameraStep("yaw_270", 270.0F, 0.0F, 0.0D, 0.0D, 0.0D),
        };
    }

/**
 * Dev camera-sequence scene helpers mixed into the client. Each prepare method reads the sequence
 * kind and returns early unless the kind matches. The block and entity edits are posted to the
 * integrated server with server.execute, so they run on the server thread and only in
 * singleplayer. Every setBlock uses Block.UPDATE_ALL, which updates neighbours and also sends the
 * change to clients.
 */
    @Unique
    private int calnotix$cameraSequenceInitialDelayTicks() {
        // An explicitly set property wins and goes through calnotix$getIntProperty, so a negative
        // value becomes 0 and a non-number falls back to 80. Otherwise occlusion, lighting,
        // block-entity and dimension kinds wait 24 ticks, weather 48, and every other kind 80.
        String configured = System.getProperty("calnotix.dev.debugCameraSequenceInitialDelayTicks", "").trim();
        if (!configured.isEmpty()) {
            return calnotix$getIntProperty("calnotix.dev.debugCameraSequenceInitialDelayTicks", CALNOTIX_DEV_CAMERA_SEQUENCE_INITIAL_DELAY_TICKS);
        }

        String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
            .trim()
            .toLowerCase(Locale.ROOT);
        return switch (kind) {
            case "cloud_occlusion", "occlusion" -> 24;
            case "lighting_wall", "wall", "lighting_floor", "floor", "lighting_materials", "block_entities", "block_entity", "beacon", "dimension", "dimensions", "dimension_switch" -> 24;
            case "weather" -> 48;
            default -> CALNOTIX_DEV_CAMERA_SEQUENCE_INITIAL_DELAY_TICKS;
        };
    }

    @Unique
    private int calnotix$cameraSequenceCaptureDelayTicks() {
        // At least one tick: Integer.getInteger gives 2 when unset or invalid, and Math.max turns
        // 0 or -3 into 1.
        return Math.max(1, Integer.getInteger("calnotix.dev.debugCameraSequenceCaptureDelayTicks", 2));
    }

    @Unique
    private int calnotix$cameraSequenceSettleTicks() {
        // Same override rule as the initial delay; otherwise occlusion kinds settle 24 ticks,
        // lighting, block-entity and dimension kinds 32, weather 64 and everything else 8.
        String configured = System.getProperty("calnotix.dev.debugCameraSequenceSettleTicks", "").trim();
        if (!configured.isEmpty()) {
            return calnotix$getIntProperty("calnotix.dev.debugCameraSequenceSettleTicks", CALNOTIX_DEV_CAMERA_SEQUENCE_SETTLE_TICKS);
        }

        String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
            .trim()
            .toLowerCase(Locale.ROOT);
        return switch (kind) {
            case "cloud_occlusion", "occlusion" -> 24;
            case "lighting_wall", "wall", "lighting_floor", "floor", "lighting_materials", "block_entities", "block_entity", "beacon", "dimension", "dimensions", "dimension_switch" -> 32;
            case "weather" -> 64;
            default -> CALNOTIX_DEV_CAMERA_SEQUENCE_SETTLE_TICKS;
        };
    }

    /**
     * Spawns the subject for entity kinds once: an armor stand 8 blocks ahead for
     * entity_occlusion, 0.5 blocks ahead for entity, and a pig and wolf for entity_shadow_control.
     * The spawn is queued with server.execute and runs later on the server thread; the coordinates
     * are copied first.
     */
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

        calnotix$devCameraSequenceEntityRequested = true;
        double x = calnotix$devCameraBaseX;
        double y = calnotix$devCameraBaseY;
        double z = calnotix$devCameraBaseZ + ("entity_occlusion".equals(kind) ? 8.0D : 0.5D);
        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null || this.level == null) {
            Initializer.LOGGER.warn("Dev camera sequence could not spawn stationary armor stand server={} level={}", server != null, this.level != null);
            return;
        }

        server.execute(() -> {
            // The server level is looked up from the client's current dimension when the task
            // runs, not when it is queued.
            ServerLevel serverLevel = server.getLevel(this.level.dimension());
            if (serverLevel == null) {
                Initializer.LOGGER.warn("Dev camera sequence could not resolve server level for stationary armor stand");
                return;
            }

            // Both mobs have AI and gravity off and are silent and invulnerable, so they hold the
            // positions the captures expect; the wolf stands 2.5 blocks further in X and 2 in Z. A
            // null from create throws on the server thread.
            if ("entity_shadow_control".equals(kind)) {
                Pig pig = EntityType.PIG.create(serverLevel);
                Wolf wolf = EntityType.WOLF.create(serverLevel);
                if (pig == null || wolf == null) {
                    throw new IllegalStateException("Could not create entity shadow control mobs");
                }
                pig.setPos(x, y, z);
                pig.setNoAi(true);
                pig.setNoGravity(true);
                pig.setSilent(true);
                pig.setInvulnerable(true);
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

            // The armor stand has no gravity, so it stays at the spawn height even above the
            // raised base.
            ArmorStand armorStand = new ArmorStand(serverLevel, x, y, z);
            armorStand.setNoGravity(true);
            armorStand.setSilent(true);
            serverLevel.addFreshEntity(armorStand);
            Initializer.LOGGER.info("Dev camera sequence spawned stationary armor stand expectedX={} expectedY={} expectedZ={}", x, y, z);
        });
    }

    /**
     * Builds the stone wall the entity is viewed against and sets the ready flag once placed.
     * entity_occlusion puts the wall 5 blocks ahead, between the camera and the armor stand at +8;
     * entity_shadow_control first clears a 25 by 37 by 11 box to air over a stone floor and puts
     * the wall 11 blocks ahead.
     */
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

            // Block coordinates are floored, so negative bases round toward negative infinity;
            // base X -3.2 gives -4.
            int centerX = (int) Math.floor(baseX);
            int baseBlockY = (int) Math.floor(baseY);
            int wallZ = (int) Math.floor(baseZ) + ("entity_shadow_control".equals(kind) ? 11 : 5);
            int platformY = baseBlockY - 1;
            if ("entity_shadow_control".equals(kind)) {
                for (int dx = -12; dx <= 12; dx++) {
                    for (int dz = -12; dz <= 24; dz++) {
                        for (int dy = 0; dy <= 10; dy++) {
                            serverLevel.setBlock(new BlockPos(centerX + dx, baseBlockY + dy, (int) Math.floor(baseZ) + dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                        }
                        serverLevel.setBlock(new BlockPos(centerX + dx, platformY, (int) Math.floor(baseZ) + dz), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
            // The wall is 17 blocks wide and 15 high, from 4 below to 10 above the base block.
            for (int dx = -8; dx <= 8; dx++) {
                for (int dy = -4; dy <= 10; dy++) {
                    serverLevel.setBlock(new BlockPos(centerX + dx, baseBlockY + dy, wallZ), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
            Initializer.LOGGER.info("Dev entity occlusion scene placed wall centerX={} baseY={} wallZ={} entityZ={} platformY={}", centerX, baseBlockY, wallZ, (int) Math.floor(baseZ) + 8, platformY);
            // Set last, after every block is placed, so steps gated on it start only once the wall
            // is complete.
            calnotix$devEntityOcclusionSceneReady = true;
        });
    }

    /**
     * Two walls 6 blocks in front of and behind the base, each 13 wide and 13 high; columns with
     * negative X are oak leaves and the rest stone, giving leaves and stone side by side. The
     * shadow kind uses the same scene.
     */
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
            int southZ = (int) Math.floor(baseZ) + 6;
            int northZ = (int) Math.floor(baseZ) - 6;
            for (int z : new int[] { southZ, northZ }) {
                for (int x = -6; x <= 6; x++) {
                    for (int y = -2; y <= 10; y++) {
                        BlockPos pos = new BlockPos(centerX + x, baseBlockY + y, z);
                        serverLevel.setBlock(pos, x < 0 ? Blocks.OAK_LEAVES.defaultBlockState() : Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
            Initializer.LOGGER.info("Dev cloud occlusion scene placed walls centerX={} baseY={} southZ={} northZ={}", centerX, baseBlockY, southZ, northZ);
        });
    }

    /**
     * Floor kinds are passed on to the floor scene; wall kinds get a stone wall 17 wide and 13
     * high, 6 blocks ahead of the base.
     */
    @Unique
    private void calnotix$prepareLightingWallScene() {
        String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
            .trim()
            .toLowerCase(Locale.ROOT);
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
            for (int x = -8; x <= 8; x++) {
                for (int y = -4; y <= 8; y++) {
                    BlockPos pos = new BlockPos(centerX + x, baseBlockY + y, wallZ);
                    serverLevel.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
            Initializer.LOGGER.info("Dev lighting wall scene placed stone wall centerX={} baseY={} wallZ={}", centerX, baseBlockY, wallZ);
        });
    }

    /**
     * Builds a 25 by 25 platform two blocks below the base, centred 4 blocks ahead, and clears
     * eight blocks of air above each cell.
     */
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
            int platformY = (int) Math.floor(baseY) - 2;
            int centerZ = (int) Math.floor(baseZ) + 4;
            String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
                .trim()
                .toLowerCase(Locale.ROOT);
            for (int x = -12; x <= 12; x++) {
                for (int z = -12; z <= 12; z++) {
                    BlockPos pos = new BlockPos(centerX + x, platformY, centerZ + z);
                    // Default split: stone where X is negative, persistent oak leaves elsewhere,
                    // so the leaves do not decay during the run.
                    BlockState state = x < 0
                        ? Blocks.STONE.defaultBlockState()
                        : Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
                    if ("lighting_materials".equals(kind)) {
                        // Material bands from (x + 12) / 7: x -12 to -6 stone, -5 to 1 oak, 2 to 8
                        // birch, 9 to 12 spruce.
                        state = switch ((x + 12) / 7) {
                            case 0 -> Blocks.STONE.defaultBlockState();
                            case 1 -> Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
                            case 2 -> Blocks.BIRCH_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
                            default -> Blocks.SPRUCE_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
                        };
                    }
                    serverLevel.setBlock(pos, state, Block.UPDATE_ALL);
                    for (int dy = 1; dy <= 8; dy++) {
                        serverLevel.setBlock(pos.above(dy), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
            Initializer.LOGGER.info("Dev lighting floor scene placed split platform centerX={} platformY={} centerZ={}", centerX, platformY, centerZ);
        });
    }

    /**
     * Sky and weather kinds: the base is raised 96 blocks to match their step offsets, then a 13
     * by 13 stone platform goes 4 blocks below that height and everything above it is cleared up
     * to 96 blocks or the build limit, whichever is lower. Example: base Y 64 gives camera Y 160,
     * platform 156, and air from 157 to 256 when the limit allows.
     */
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
            // getMaxBuildHeight is exclusive, so the last settable Y is one below it.
            int maxY = Math.min(serverLevel.getMaxBuildHeight() - 1, cameraY + 96);
            for (int x = -6; x <= 6; x++) {
                for (int z = -6; z <= 6; z++) {
                    serverLevel.setBlock(new BlockPos(centerX + x, platformY, centerZ + z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                    for (int y = platformY + 1; y <= maxY; y++) {
                        serverLevel.setBlock(new BlockPos(centerX + x, y, centerZ + z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
            Initializer.LOGGER.info("Dev weather scene prepared open sky centerX={} cameraY={} centerZ={} platformY={} clearedToY={}", centerX, cameraY, centerZ, platformY, maxY);
        });
    }

    /**
     * Builds a water basin 25 blocks wide and 25 long starting 3 blocks ahead, with its water
     * level at the base block height.
     */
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
            int nearZ = (int) Math.floor(baseZ) + 3;
            // farZ is the last row, 24 beyond nearZ; it is used only in the log.
            int farZ = nearZ + 24;
            for (int x = -12; x <= 12; x++) {
                for (int dz = 0; dz <= 24; dz++) {
                    int z = nearZ + dz;
                    // The first 8 rows have their floor one block down and the rest four blocks
                    // down, giving a shallow edge and a deeper area.
                    int floorY = dz < 8 ? surfaceY - 1 : surfaceY - 4;
                    // The outer ring of cells and a shoreline strip, the first three rows plus
                    // columns with X below -7, are filled with stone up to the water level; every
                    // other cell is water.
                    boolean wall = Math.abs(x) == 12 || dz == 0 || dz == 24;
                    boolean shoreline = dz < 3 || x < -7;
                    // Each column is first cleared from 6 above the water level down to one below
                    // its floor, so earlier terrain does not stay inside the basin.
                    for (int y = surfaceY + 6; y >= floorY - 1; y--) {
                        serverLevel.setBlock(new BlockPos(centerX + x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                    serverLevel.setBlock(new BlockPos(centerX + x, floorY, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                    if (wall || shoreline) {
                        for (int y = floorY + 1; y <= surfaceY; y++) {
                            serverLevel.setBlock(new BlockPos(centerX + x, y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                        }
                    } else {
                        for (int y = floorY + 1; y <= surfaceY; y++) {
                            serverLevel.setBlock(new BlockPos(centerX + x, y, z), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                        }
                    }
                }
            }
            // A patch of persistent leaves 5 by 7 sits one block above the water, and a row of
            // five waterlogged oak slabs lies at the water level 10 rows in.
            for (int x = 5; x <= 9; x++) {
                for (int z = 12; z <= 18; z++) {
                    serverLevel.setBlock(new BlockPos(centerX + x, surfaceY + 1, nearZ + z),
                        Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true), Block.UPDATE_ALL);
                }
            }
            for (int x = -2; x <= 2; x++) {
                serverLevel.setBlock(new BlockPos(centerX + x, surfaceY, nearZ + 10),
                    Blocks.OAK_SLAB.defaultBlockState().setValue(SlabBlock.WATERLOGGED, true), Block.UPDATE_ALL);
            }
            Initializer.LOGGER.info("Dev water scene placed basin centerX={} surfaceY={} nearZ={} farZ={}", centerX, surfaceY, nearZ, farZ);
        });
    }

    /**
     * Lays a 17 by 12 stone platform with 12 blocks of air above, then a chest, sign, banner,
     * two-part bed and a beacon on an iron base.
     */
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
        server.execute(() -> {
            ServerLevel world = server.getLevel(this.level.dimension());
            if (world == null) {
                Initializer.LOGGER.warn("Dev block-entity scene could not resolve server level");
                return;
            }

            int centerX = (int) Math.floor(baseX);
            int platformY = (int) Math.floor(baseY) - 1;
            int centerZ = (int) Math.floor(baseZ) + 6;
            for (int dx = -8; dx <= 8; dx++) {
                for (int dz = -3; dz <= 8; dz++) {
                    world.setBlock(new BlockPos(centerX + dx, platformY, centerZ + dz),
                            Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                    for (int dy = 1; dy <= 12; dy++) {
                        world.setBlock(new BlockPos(centerX + dx, platformY + dy, centerZ + dz),
                                Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }

            // Block entities are spaced along X at -6, -3, 0 and +2 on the centre row, one block
            // above the platform.
            world.setBlock(new BlockPos(centerX - 6, platformY + 1, centerZ),
                    Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            world.setBlock(new BlockPos(centerX - 3, platformY + 1, centerZ),
                    Blocks.OAK_SIGN.defaultBlockState(), Block.UPDATE_ALL);
            world.setBlock(new BlockPos(centerX, platformY + 1, centerZ),
                    Blocks.RED_BANNER.defaultBlockState(), Block.UPDATE_ALL);
            // Both bed halves are placed explicitly, foot at the centre row and head one block
            // further south, matching the SOUTH facing.
            world.setBlock(new BlockPos(centerX + 2, platformY + 1, centerZ),
                    Blocks.RED_BED.defaultBlockState()
                            .setValue(BedBlock.FACING, Direction.SOUTH)
                            .setValue(BedBlock.PART, BedPart.FOOT), Block.UPDATE_ALL);
            world.setBlock(new BlockPos(centerX + 2, platformY + 1, centerZ + 1),
                    Blocks.RED_BED.defaultBlockState()
                            .setValue(BedBlock.FACING, Direction.SOUTH)
                            .setValue(BedBlock.PART, BedPart.HEAD), Block.UPDATE_ALL);
            // The beacon sits 7 blocks to the side on a 3 by 3 iron base that reaches X +8, the
            // platform edge; the column from 3 to 24 above the platform is cleared for the beam.
            int beaconX = centerX + 7;
            int beaconZ = centerZ;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    world.setBlock(new BlockPos(beaconX + dx, platformY + 1, beaconZ + dz),
                            Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
            world.setBlock(new BlockPos(beaconX, platformY + 2, beaconZ),
                    Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
            for (int dy = 3; dy <= 24; dy++) {
                world.setBlock(new BlockPos(beaconX, platformY + dy, beaconZ),
                        Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            Initializer.LOGGER.info("Dev block-entity scene placed chest/sign/banner/bed/beacon centerX={} platformY={} centerZ={}",
                    centerX, platformY, centerZ);
        });
    }

    /**
     * Puts the player at a step: optional window resize, cloud wall toggling, stock toggle log,
     * then position and rotation, world state and probe notifications.
     */
    @Unique
    private void calnotix$applyCameraStep(CameraStep step) {
        if (step.name().startsWith("shadow_resize_")) {
            Window window = ((Minecraft) (Object) this).getWindow();
            // _small names ask for 768 by 432 and any other resize name for 854 by 480; the window
            // is changed only when its size differs.
            int width = step.name().endsWith("_small") ? 768 : 854;
            int height = step.name().endsWith("_small") ? 432 : 480;
            if (window.getWidth() != width || window.getHeight() != height) {
                // The swapchain rebuild is scheduled right after the window change, as the
                // resizeDisplay hook does.
                window.setWindowed(width, height);
                Renderer.scheduleSwapChainUpdate();
                Initializer.LOGGER.info("SHADOW_RESIZE_REQUEST step={} width={} height={}",
                        step.name(), width, height);
            }
        }
        if (step.name().startsWith("shadow_scene_") && !this.calnotix$shadowScenePlaced) {
            this.calnotix$shadowScenePlaced = true;
        }
        // For these cloud kinds the wall goes up on 04_solid_occlusion and comes down on the first
        // later step; each happens once per run.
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
        if ("cloud_control".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind"))
                || "sky_celestial_stock".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind"))
                || "shadow_receiver_regression".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind"))
                || "cloud_direction_acceptance".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind"))) {
            // Only a log line is written here; requested is false for stock steps and true for the
            // rest.
            boolean enabled = !"11_stock_world".equals(step.name()) && !step.name().startsWith("stock_");
            Initializer.LOGGER.info("CLOUD_STOCK_TOGGLE ignored=builtin_shader_loader_removed requested={}",
                    enabled);
        }

        // The absolute position is base plus offset. Setting the old and previous-tick positions
        // and rotations to the same values removes interpolation, so the rendered camera sits
        // exactly at the pose in the same frame.
        double x = this.calnotix$devCameraBaseX + step.offsetX();
        double y = this.calnotix$devCameraBaseY + step.offsetY();
        double z = this.calnotix$devCameraBaseZ + step.offsetZ();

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

        // Time, weather and dimension are applied after the pose; the audit and probe receive the
        // step name last.
        this.calnotix$applyCameraSequenceWorldState(step);
        GuiFinalAudit.step(step.name());
        if (IceWaterProbe.ACTIVE) IceWaterProbe.step(step.name());
    }

    /**
     * Places or restores a 7 by 11 stone wall 6 to 12 blocks across in X, starting 25 below the
     * base and 16 blocks ahead. Placement stores each replaced state first; restoring writes them
     * back and empties the map. The coordinates and dimension are read on the client before the
     * task is queued.
     */
    @Unique
    private void calnotix$cloudProbeWall(boolean place) {
        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        // Does nothing without an integrated server or a client level.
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
                    this.calnotix$cloudWallOriginal.put(pos, world.getBlockState(pos));
                    world.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                }
            } else {
                // Restore writes each saved state back with full updates and then empties the map,
                // so a later placement starts clean.
                this.calnotix$cloudWallOriginal.forEach((pos, state) -> world.setBlock(pos, state, Block.UPDATE_ALL));
                this.calnotix$cloudWallOriginal.clear();
            }
            Initializer.LOGGER.info("CLOUD_PROBE_WALL placed={} originalBlocks={}", place, this.calnotix$cloudWallOriginal.size());
        });
    }

    /**
     * Applies a step's world state: client hold first, then a server task that, for a known
     * dimension, builds a platform at the target, teleports the server player there and holds time
     * and weather in that dimension. Steps with no time, weather or dimension are skipped.
     */
    @Unique
    private void calnotix$applyCameraSequenceWorldState(CameraStep step) {
        if (step.dayTime() < 0L && step.weather().isEmpty() && step.dimension().isEmpty()) {
            return;
        }
        this.calnotix$holdCameraSequenceWorldState(step);
        MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
        if (server == null || this.level == null) {
            return;
        }

        server.execute(() -> {
            // An empty or unknown dimension id maps to null, and the task then works on the level
            // the client is in.
            ResourceKey<Level> dimension = this.calnotix$dimensionKey(step.dimension());
            ServerLevel world = dimension == null ? server.getLevel(this.level.dimension()) : server.getLevel(dimension);
            if (world != null) {
                if (dimension != null) {
                    DimensionTarget target = this.calnotix$dimensionTarget(step.dimension());
                    this.calnotix$prepareDimensionTarget(world, target);
                    // The server player is teleported with the step's yaw and pitch; with no such
                    // player the teleport and its log are skipped, but the world state is still
                    // held.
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
     * Holds time and weather on the client level at once and posts the same to the server; called
     * every tick while a step settles or waits for its capture. dayTime below 0 and weather other
     * than clear, rain or thunder leave those values untouched.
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
            // Uses the client's current dimension at the time the task runs.
            ServerLevel world = server.getLevel(this.level.dimension());
            if (world != null) {
                this.calnotix$holdServerCameraSequenceWorldState(server, world, step);
            }
        });
    }

    /**
     * Server-thread half of the world hold: optional mob-loot suppression, then for a non-negative
     * time it stops the daylight cycle, sets random tick speed to 0 and sets the time, then
     * weather.
     */
    @Unique
    private void calnotix$holdServerCameraSequenceWorldState(MinecraftServer server, ServerLevel world, CameraStep step) {
        // The original doMobLoot is captured only the first time, so repeated calls keep the true
        // original for restoring.
        if (Boolean.getBoolean("calnotix.devCloudSuppressMobLoot")) {
            if (this.calnotix$cloudOriginalMobLoot == null) {
                this.calnotix$cloudOriginalMobLoot = world.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT);
                Initializer.LOGGER.info("CLOUD_PROBE_MOB_LOOT temporaryDisable original={}", this.calnotix$cloudOriginalMobLoot);
            }
            // With the property set, doMobLoot is forced off on every hold call.
            world.getGameRules().getRule(GameRules.RULE_DOMOBLOOT).set(false, server);
        }
        if (step.dayTime() >= 0L) {
            // Stopping the daylight cycle keeps the set time from advancing, and random tick speed
            // 0 stops random block updates such as growth between captures.
            world.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
            world.getGameRules().getRule(GameRules.RULE_RANDOMTICKING).set(0, server);
            world.setDayTime(step.dayTime());
        }

        // setWeatherParameters takes clear time, rain time, raining and thundering; clear sets
        // 6000 clear ticks, while rain and thunder set 6000 rain ticks.
        switch (step.weather()) {
            case "clear" -> world.setWeatherParameters(6000, 0, false, false);
            case "rain" -> world.setWeatherParameters(0, 6000, true, false);
            case "thunder" -> world.setWeatherParameters(0, 6000, true, true);
            default -> {
            }
        }
    }

    @Unique
    private ResourceKey<Level> calnotix$dimensionKey(String dimension) {
        return switch (dimension) {
            case "minecraft:overworld" -> Level.OVERWORLD;
            case "minecraft:the_nether" -> Level.NETHER;
            case "minecraft:the_end" -> Level.END;
            default -> null;
        };
    }

    /**
     * Teleport target per dimension. In performance mode the overworld target is a fixed point for
     * entities, water and forest scenes and otherwise 12 blocks above the base; nether and end use
     * fixed points, and any other id returns the base.
     */
    @Unique
    private DimensionTarget calnotix$dimensionTarget(String dimension) {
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
            // Nether and end use fixed points; calnotix$prepareDimensionTarget builds the platform
            // there before the teleport.
            case "minecraft:the_nether" -> new DimensionTarget(0.5, 80.0, 0.5);
            case "minecraft:the_end" -> new DimensionTarget(100.5, 70.0, 0.5);
            default -> new DimensionTarget(
                    this.calnotix$devCameraBaseX,
                    this.calnotix$devCameraBaseY,
                    this.calnotix$devCameraBaseZ
            );
        };
    }

    /**
     * Builds a 9 by 9 stone platform one block below the target with five blocks of air above, so
     * the teleported player lands on solid ground in open space.
     */
    @Unique
    private void calnotix$prepareDimensionTarget(ServerLevel world, DimensionTarget target) {
        int centerX = (int) Math.floor(target.x());
        int platformY = (int) Math.floor(target.y()) - 1;
        int centerZ = (int) Math.floor(target.z());

        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                world.setBlock(new BlockPos(centerX + dx, platformY, centerZ + dz), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                for (int dy = 1; dy <= 5; dy++) {
                    world.setBlock(new BlockPos(centerX + dx, platformY + dy, centerZ + dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        // Closure runs add three pillars three blocks from the centre: redstone at the bottom,
        // stone in the middle two, gold on top. Example: target Y 80 gives a platform at 79 and
        // pillars from 80 to 83 with gold at 83.
        if (Boolean.getBoolean("calnotix.devClosureDimensions")) {
            for (int[] offset : new int[][] {{0, 3}, {-3, 0}, {0, -3}}) {
                for (int dy = 1; dy <= 4; dy++) {
                    world.setBlock(new BlockPos(centerX + offset[0], platformY + dy, centerZ + offset[1]),
                            (dy == 4 ? Blocks.GOLD_BLOCK : dy == 1 ? Blocks.REDSTONE_BLOCK : Blocks.STONE).defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    /**
     * Confirms a completed capture: the PNG must exist and decode, then pose, look vector and the
     * block, fluid, weather and time at the eye are logged, and the audit and ice probe get the
     * step. Any exception is only logged; the caller advances to the next step either way.
     */
    @Unique
    private void calnotix$recordCameraStep(CameraStep step) {
        // Reads the same folder property and default as the request, so the file checked is the
        // one the renderer was asked to write.
        Path outputDir = Path.of(System.getProperty("calnotix.dev.debugCameraSequenceDir", "run/camera-sequence"));
        try {
            Path file = outputDir.resolve(step.name() + ".png");
            if (!Files.isRegularFile(file)) {
                throw new IOException("safe capture acknowledgement arrived without output file: " + file);
            }
            // NativeImage.read throws for a file that does not decode, which this method reports
            // as a failed record; a decoded image is closed right away.
            NativeImage image = NativeImage.read(Files.newInputStream(file));
            if (image != null) {
                image.close();
            }

            // The look vector comes from the main camera, so the log shows the rendered direction
            // next to the player's yaw and pitch.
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
                // The block position at eye height, its block id and fluid, rain and thunder
                // levels, time and exact eye position are logged for each capture.
                BlockPos cameraBlockPos = BlockPos.containing(this.player.getX(), this.player.getEyeY(), this.player.getZ());
                Initializer.LOGGER.info("Dev camera sequence block step={} eyeBlock={} blockAtEye={} fluidAtEye={} rain={} thunder={} dayTime={} cameraPosition={}",
                        step.name(), cameraBlockPos,
                        this.level.getBlockState(cameraBlockPos).getBlock().builtInRegistryHolder().key().location(),
                        this.level.getFluidState(cameraBlockPos).getType(),
                        this.level.getRainLevel(1.0F), this.level.getThunderLevel(1.0F),
                        this.level.getDayTime(), this.player.getEyePosition(1.0F));
            }
            GuiFinalAudit.capture(outputDir, step.name());
            if (IceWaterProbe.ACTIVE) IceWaterProbe.capture(outputDir, step.name());
        } catch (Exception exception) {
            Initializer.LOGGER.warn("Dev camera sequence capture failed for step {}", step.name(), exception);
        }
    }

    // Skips the write to noRender in setScreen, so the flag keeps its value.
    @Redirect(method = "setScreen", at = @At(value = "FIELD", target = "Lnet/minecraft/client/Minecraft;noRender:Z", opcode = Opcodes.PUTFIELD))
    private void keepNoRender(Minecraft instance, boolean value) {}
}
