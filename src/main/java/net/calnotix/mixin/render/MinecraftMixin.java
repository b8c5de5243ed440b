package net.calnotix.mixin.render;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.main.GameConfig;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.calnotix.Initializer;
import net.calnotix.dev.LifecycleValidationHarness;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Merged into Minecraft by Mixin. The class is abstract only so the shadowed methods below can be
 * declared without bodies.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    /**
     * One step of the dev camera sequence. A dayTime of -1 and empty weather or dimension
     * leave the current world state unchanged.
     */
    private record CameraStep(String name, float yaw, float pitch, double offsetX, double offsetY, double offsetZ,
            long dayTime, String weather, String dimension) {
        /**
         * Leaves the dimension empty, so the current dimension is kept.
         */
        private CameraStep(String name, float yaw, float pitch, double offsetX, double offsetY, double offsetZ,
                long dayTime, String weather) {
            this(name, yaw, pitch, offsetX, offsetY, offsetZ, dayTime, weather, "");
        }

        /**
         * Uses -1 and empty strings, so only the camera angle and offset change.
         */
        private CameraStep(String name, float yaw, float pitch, double offsetX, double offsetY, double offsetZ) {
            this(name, yaw, pitch, offsetX, offsetY, offsetZ, -1L, "", "");
        }
    }

    @Unique
    private static final String CALNOTIX_DEV_WORLD = "Demo_World";
    @Unique
    private static final String CALNOTIX_VALIDATION_WORLD = "VulkanValidationWorld";
    @Unique
    private static final int CALNOTIX_DEV_WORLD_CANDIDATE_LIMIT = 8;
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
     * 40 ticks is about two seconds at the normal 20 ticks per second.
     */
    @Unique
    private static final int CALNOTIX_DEV_AUTOLOAD_DELAY_TICKS = 40;
    /**
     * These are the values of calnotix$devAutoLoadState, and a fresh instance starts at
     * NOT_STARTED. Each value must stay distinct.
     */
    @Unique
    private static final int CALNOTIX_DEV_AUTOLOAD_NOT_STARTED = 0;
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
     * The auto-open delays are 5, 8, 12, 12, 16, 20, 24, 28 and 32 ticks. The inventory and
     * creative inventory delays are equal, so those two share a tick.
     */
    @Unique
    private static final int CALNOTIX_DEV_AUTOOPEN_OPTIONS_DELAY_TICKS = 5;
    @Unique
    private static final String CALNOTIX_DEV_AUTOOPEN_CREATE_WORLD_PROPERTY = "calnotix.devAutoOpenCreateWorldScreen";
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
     * 80 ticks is about four seconds at 20 ticks per second, before the first camera step.
     */
    @Unique
    private static final int CALNOTIX_DEV_CAMERA_SEQUENCE_INITIAL_DELAY_TICKS = 80;
    @Unique
    private static final int CALNOTIX_DEV_CAMERA_SEQUENCE_SETTLE_TICKS = 8;
    /**
     * The quiesce wait is 60 ticks, about three seconds, and the cap is 240 ticks, about twelve
     * seconds. The cap should not be set below the wait.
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
    @Unique
    private static final int CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_QUIESCING = 1;
    @Unique
    private static final int CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_DISCONNECTING = 2;
    @Unique
    private static final int CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_STOPPING = 3;
    @Unique
    private static final int CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_DONE = 4;
    /**
     * Read once when the class initialises, so changing the property or variable later has no
     * effect. Either source enables dev features. The property must equal "true" ignoring case,
     * and an unset variable gives null, which parses as false.
     */
    @Unique
    private static final boolean CALNOTIX_DEV_FEATURES_ENABLED = Boolean.getBoolean(CALNOTIX_DEV_MODE_PROPERTY)
            || Boolean.parseBoolean(System.getenv(CALNOTIX_DEV_MODE_ENV));

    @Unique
    private int calnotix$devAutoLoadState = CALNOTIX_DEV_AUTOLOAD_NOT_STARTED;
    @Unique
    private boolean calnotix$devAutoLoadLogged;
    @Unique
    private boolean calnotix$devAutoLoadSuccessLogged;
    @Unique
    private boolean calnotix$devAutoLoadFailureLogged;
    @Unique
    private String calnotix$devAutoLoadRequestedWorld;
    @Unique
    private String calnotix$devAutoLoadActualWorld;
    @Unique
    private int calnotix$devAutoLoadReadyTicks;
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
    @Unique
    private boolean calnotix$devCameraSequenceLogged;
    @Unique
    private boolean calnotix$devCameraSequenceInitialized;
    @Unique
    private boolean calnotix$devCameraSequenceFinished;
    @Unique
    private boolean calnotix$devCameraSequenceEntityRequested;
    @Unique
    private boolean calnotix$devCameraSequenceRespawnRequested;
    @Unique
    private int calnotix$devCameraSequenceTicks;
    /**
     * A value of -1 means no step yet, so step index 0 can be told apart from not started. The
     * applied and timed indexes use the same convention.
     */
    @Unique
    private int calnotix$devCameraSequenceStep = -1;
    @Unique
    private int calnotix$devCameraSequenceAppliedStep = -1;
    @Unique
    private int calnotix$devCameraSequenceTimedStep = -1;
    /**
     * A System.nanoTime-style timestamp in nanoseconds, held as a long.
     */
    @Unique
    private long calnotix$devCameraSequenceStepStartedNs;
    @Unique
    private int calnotix$devCameraSequenceStepTicks;
    @Unique
    private int calnotix$devCameraSequenceChunkWaitTicks;
    @Unique
    private CameraStep calnotix$devCameraSequencePendingCapture;
    @Unique
    private int calnotix$devCameraSequencePendingCaptureTicks;
    @Unique
    private long calnotix$devCameraSequencePendingCaptureFrameSerial;
    @Unique
    private long calnotix$devCameraSequencePendingCaptureRequestId;
    @Unique
    private String calnotix$cloudControlPack;
    @Unique
    private boolean calnotix$cloudWallPlaced;
    @Unique
    private boolean calnotix$cloudWallRestored;
    /**
     * Boxed so that null can mean no value has been stored yet. It is volatile so a write made on
     * one thread is seen by reads on another without locking.
     */
    @Unique
    private volatile Boolean calnotix$cloudOriginalMobLoot;
    /**
     * Null until a value is stored, unlike a primitive, which would default to false.
     */
    @Unique
    private Boolean calnotix$cloudOriginalPauseOnFocusLoss;
    @Unique
    private MinecraftServer calnotix$disconnectingDevServer;
    @Unique
    private boolean calnotix$shadowScenePlaced;
    /**
     * Keyed by block position, so storing the same position twice keeps only the later state. The
     * map itself is never replaced, only its contents.
     */
    @Unique
    private final Map<BlockPos, BlockState> calnotix$cloudWallOriginal = new HashMap<>();
    @Unique
    private int calnotix$devCameraSequenceExitState = CALNOTIX_DEV_CAMERA_SEQUENCE_EXIT_NONE;
    @Unique
    private int calnotix$devCameraSequenceExitTicks;
    @Unique
    private double calnotix$devCameraBaseX;
    @Unique
    private double calnotix$devCameraBaseY;
    @Unique
    private double calnotix$devCameraBaseZ;
    @Unique
    private String calnotix$lastLoggedScreenClass;
    @Unique
    private boolean calnotix$lastLoggedOverlayPresent;
    /**
     * Volatile so a write from one thread is seen by reads on another without locking.
     */
    @Unique
    private volatile boolean calnotix$devEntityOcclusionSceneReady;
    @Unique
    private boolean calnotix$devScreenCaptureLogged;
    @Unique
    private boolean calnotix$devScreenCaptureDone;
    @Unique
    private int calnotix$devScreenCaptureTicks;
    /**
     * Null until a harness is assigned.
     */
    @Unique
    private LifecycleValidationHarness calnotix$lifecycleValidationHarness;

    @Shadow
    public boolean noRender;

    @Shadow
    @Final
    public Options options;
    @Shadow
    @Final
    private LevelStorageSource levelSource;
    @Shadow
    public ClientLevel level;
    @Shadow
    public Screen screen;
    @Shadow
    @Nullable
    private Overlay overlay;
    @Shadow
    public LocalPlayer player;
    @Shadow
    public abstract void setScreen(Screen screen);
    @Shadow
    public abstract WorldOpenFlows createWorldOpenFlows();
    @Shadow
    public abstract void pauseGame(boolean bl);
    @Shadow
    public abstract void clearLevel(Screen screen);

    /**
     * Runs at the end of the constructor, once the options field has been assigned. It therefore
     * runs once per game start, after the saved options have been read.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void forceGraphicsMode(GameConfig gameConfig, CallbackInfo ci) {
        OptionInstance<GraphicsStatus> graphicsModeOption = this.options.graphicsMode();

        // Fabulous is downgraded to Fancy every time this runs. A saved Fabulous setting is
        // replaced before any frame is drawn, and Fancy is what gets written back if the options
        // are saved later.
        if (graphicsModeOption.get() == GraphicsStatus.FABULOUS) {
            Initializer.LOGGER.error("Fabulous graphics mode not supported, forcing Fancy");
            graphicsModeOption.set(GraphicsStatus.FANCY);
        }

        // Ambient occlusion is turned on when the mod config value is above zero. The config value
        // wins over the vanilla option on every start, so toggling the vanilla option only lasts
        // until the next launch.
        this.options.ambientOcclusion().set(Initializer.CONFIG.ambientOcclusion > 0);
    }

}
