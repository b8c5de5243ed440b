/*
 * Runs an automated client-side validation pass as a state machine that the caller advances by
 * calling tick once per client tick. The constructor reads system properties to choose a scenario
 * or the dimension probe, turns off pause-on-lost-focus, and records the window size and baseline
 * validation counts. Each tick logs a heartbeat, fails on render-state leaks, enforces a per-stage
 * timeout, then hands off to either the two-leg dimension teleport probe or the stage handlers.
 * Depending on the scenario, those handlers chain GUI screens, window resizes, resource reloads,
 * leaving and re-entering the world, a final stable window and shutdown. Each handler acts once
 * per stage, waits for world and frame conditions, then calls passStage and beginStage, which
 * reset the shared stage timestamps and validation baselines.
 */
package net.calnotix.dev;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.calnotix.Initializer;
import net.calnotix.compat.create.CreateDynamicObjectContract;
import net.calnotix.compat.opengl.GlCompatRuntime;
import net.calnotix.render.chunk.WorldRenderer;
import net.calnotix.vulkan.Renderer;

/** Development harness that drives the lifecycle and dimension-transition validation scenarios
 * from the client thread. */
public final class LifecycleValidationHarness {
    /**
     * When this system property is set, the harness is created, and it runs the scenario named by
     * SCENARIO_PROPERTY, or "full" if that is unset.
     */
    public static final String PROPERTY = "calnotix.devLifecycleValidation";
    public static final String SCENARIO_PROPERTY = "calnotix.devLifecycleScenario";
    public static final String DIMENSION_PROPERTY = "calnotix.devDimensionTransitionProbe";
    /**
     * Minimum renderer frame-serial progress, counted from the current stage's starting frame,
     * that each wait needs before it counts as stable.
     */
    private static final int WORLD_STABLE_FRAMES = 20;
    private static final int GUI_STABLE_FRAMES = 5;
    private static final int RESIZE_STABLE_FRAMES = 10;
    private static final int RELOAD_STABLE_FRAMES = 10;
    private static final int REENTER_STABLE_FRAMES = 20;
    /**
     * Three seconds between heartbeat log lines.
     */
    private static final long HEARTBEAT_INTERVAL_NANOS = 3_000_000_000L;
    /**
     * Integer.getInteger falls back to 1 when the property is absent or unparsable, and the max
     * clamps zero or negative values up to 1. For example, -3 gives a single reload, and 3 runs
     * three full request, wait, stable and post-reload cycles before moving on.
     */
    private static final int RELOAD_TARGET = Math.max(1,
        Integer.getInteger("calnotix.devLifecycleReloadCount", 1));
    /**
     * The order here is the order in which screens are opened, and guiIndex indexes into it.
     * guiStage maps the same indices to stages, so both must list the screens in the same order.
     */
    private static final LifecycleValidationContract.ScreenExpectation[] GUI_EXPECTATIONS = {
        LifecycleValidationContract.ScreenExpectation.INVENTORY,
        LifecycleValidationContract.ScreenExpectation.CHAT,
        LifecycleValidationContract.ScreenExpectation.PAUSE,
        LifecycleValidationContract.ScreenExpectation.OPTIONS
    };
    private final Minecraft minecraft;
    private final LifecycleValidationContract.Scenario scenario;
    private final boolean dimensionProbe;
    private final String worldName;
    /**
     * Captured before the constructor overrides the option, so requestShutdown, fail and probe
     * completion can put the player's setting back.
     */
    private final boolean originalPauseOnLostFocus;
    private final int initialWindowWidth;
    private final int initialWindowHeight;
    private final long startedNanos = System.nanoTime();
    /**
     * Current stage of the non-dimension scenarios. In probe mode this field stays at WAIT_WORLD,
     * and dimensionStage drives progress instead.
     */
    private LifecycleValidationContract.Stage stage = LifecycleValidationContract.Stage.WAIT_WORLD;
    /**
     * Stage start time, tick count and frame serial, reset together by beginStage and mirrored by
     * beginDimensionStage. They are the bases for the timeout, the GUI grace period and the
     * stable-frame counts.
     */
    private long stageStartedNanos;
    private long stageStartedTick;
    private long stageStartedFrame;
    private long lastHeartbeatNanos;
    private int ticks;
    /**
     * Guards each stage's one-shot action, such as opening a screen or requesting a resize or
     * reload. beginStage clears it.
     */
    private boolean actionDone;
    /**
     * Set only while disconnect, clearLevel or loadLevel is running. A tick that arrives in that
     * window returns after the heartbeat and leak checks, without advancing or timing out any
     * stage.
     */
    private boolean insideVanillaLifecycleCall;
    private boolean shutdownRequested;
    private boolean failed;
    private int guiIndex;
    /**
     * Future returned by reloadResourcePacks. It is polled, never blocked on, during
     * RESOURCE_RELOAD_WAIT.
     */
    private CompletableFuture<?> reloadFuture;
    private long reloadGenerationBefore;
    private boolean reloadCompletionLogged;
    private int reloadsCompleted;
    /**
     * Swapchain generation and window size recorded just before a resize request. resizeStable
     * compares against them.
     */
    private long resizeGenerationBefore;
    private int resizePreviousWidth;
    private int resizePreviousHeight;
    /**
     * False when the window already had the target size, so no newer swapchain generation is
     * needed for the resize to pass.
     */
    private boolean resizeGenerationExpected;
    private int resizeTargetWidth;
    private int resizeTargetHeight;
    /**
     * Integrated server captured before leaving the world, so WAIT_TITLE can check that its thread
     * has stopped even after getSingleplayerServer no longer returns it.
     */
    private MinecraftServer disconnectingServer;
    /**
     * Validation counter values at the start of the current stage, used to compute per-stage
     * deltas.
     */
    private long validationErrorsBefore;
    private long validationWarningsBefore;
    /**
     * Probe state. It starts at SOURCE_STABLE and, on success, runs outbound, back, then COMPLETE.
     */
    private DimensionStage dimensionStage = DimensionStage.SOURCE_STABLE;
    private long dimensionStageStartedNanos = startedNanos;
    /**
     * -1 until beginDimensionStage records the first frame serial.
     */
    private long dimensionStageStartedFrame = -1L;
    private boolean dimensionActionDone;
    /**
     * Current leg's source and target. After the outbound leg they are swapped so the return leg
     * goes from the Nether back to dimensionInitialSource.
     */
    private ResourceKey<Level> dimensionSource;
    private ResourceKey<Level> dimensionTarget;
    private ResourceKey<Level> dimensionInitialSource;
    /**
     * Player position and rotation at probe start. The return-leg teleport restores them.
     */
    private double dimensionInitialX;
    private double dimensionInitialY;
    private double dimensionInitialZ;
    private float dimensionInitialYaw;
    private float dimensionInitialPitch;
    /**
     * dimensionRequestNanos is written on the client thread. dimensionServerChangedNanos is
     * written inside the server-thread task that performs the teleport.
     */
    private long dimensionRequestNanos;
    private long dimensionServerChangedNanos;
    /**
     * 1 for the outbound leg and 2 for the return leg. It appears only in log lines.
     */
    private int dimensionLeg = 1;
    private boolean dimensionReturnLeg;
    /**
     * Frame serial recorded when the renderer first reports the target level. -1 means not yet
     * recorded for this leg.
     */
    private long dimensionTargetFrame = -1L;
    /**
     * Last confirmed probe event name. Non-probe timeouts also report it, in which case it stays
     * at source_stable.
     */
    private String dimensionLastEvent = DimensionStage.SOURCE_STABLE.markerName;
    private boolean dimensionClientDetachObserved;
    private boolean dimensionRendererTargetObserved;
    /**
     * Ticks left after a successful probe before the client is stopped.
     */
    private int dimensionShutdownDelayTicks;

    /**
     * Probe stages in the order a leg passes through them. markerName is what the logs and the
     * contract's terminal check see.
     */
    private enum DimensionStage {
        SOURCE_STABLE("source_stable"),
        SERVER_TELEPORT_REQUESTED("server_teleport_requested"),
        SERVER_PLAYER_CHANGED_DIMENSION("server_player_changed_dimension"),
        CLIENT_TRANSITION_STARTED("client_transition_started"),
        CLIENT_LEVEL_TARGET("client_level_target"),
        PLAYER_TARGET("player_target"),
        RENDERER_LEVEL_TARGET("renderer_level_target"),
        TARGET_STABLE_FRAMES("target_stable_frames"),
        COMPLETE("complete"),
        FAILED("failed");
        private final String markerName;
        DimensionStage(String markerName) { this.markerName = markerName; }
    }

    /**
     * Must run on the client thread after the window and options exist. The scenario starts in
     * WAIT_WORLD, or in SOURCE_STABLE when probing.
     */
    public LifecycleValidationHarness(Minecraft minecraft) {
        this.minecraft = minecraft;
        // The default is "full", which chains every non-dimension stage. Parsing of other names is
        // left to LifecycleValidationContract.parseScenario.
        this.scenario = LifecycleValidationContract.parseScenario(System.getProperty(SCENARIO_PROPERTY, "full"));
        // The probe turns on either through its own property or through the DIMENSION scenario.
        // With the probe on, tick never reaches the scenario switch, so the scenario's GUI, resize
        // and reload stages do not run.
        this.dimensionProbe = Boolean.getBoolean(DIMENSION_PROPERTY)
            || scenario == LifecycleValidationContract.Scenario.DIMENSION;
        // World name used when re-entering the world. It is trimmed so stray whitespace in the
        // property does not change the folder name.
        this.worldName = System.getProperty("calnotix.devAutoLoadWorld", "VulkanValidationWorld").trim();
        this.originalPauseOnLostFocus = minecraft.options.pauseOnLostFocus;
        this.initialWindowWidth = minecraft.getWindow().getWidth();
        this.initialWindowHeight = minecraft.getWindow().getHeight();
        // Stops the game from pausing when the window loses focus, so an unfocused test window
        // keeps rendering and frame counts keep advancing.
        this.minecraft.options.pauseOnLostFocus = false;
        this.stageStartedNanos = startedNanos;
        // Counters are reset before the baseline frame and validation counts are taken, so any
        // leak detection that follows belongs to this run.
        RenderStateValidation.reset();
        this.stageStartedFrame = rendererFrame();
        this.validationErrorsBefore = validationErrors();
        this.validationWarningsBefore = validationWarnings();
        Initializer.LOGGER.info(
            "CALNOTIX_LIFECYCLE_START scenario={} dimensionProbe={} world={} pauseOnLostFocusOriginal={} initialWindow={}x{}",
            scenario,
            dimensionProbe,
            worldName,
            originalPauseOnLostFocus,
            initialWindowWidth,
            initialWindowHeight
        );
        // Both begin methods log the starting stage and record the starting frame.
        if (dimensionProbe) {
            beginDimensionStage(DimensionStage.SOURCE_STABLE);
        } else {
            beginStage(stage);
        }
    }

    /**
     * Call once per client tick. overlayPresent should be true while a loading overlay covers the
     * screen, and noRender true when a frame will not be drawn. Stages that need stable rendering
     * wait while either holds.
     */
    public void tick(boolean overlayPresent, boolean noRender) {
        // Once fail or a shutdown path has run, later ticks do nothing. This keeps stop from being
        // called twice and stops stages from advancing afterward.
        if (failed || shutdownRequested) {
            return;
        }
        ticks++;
        long now = System.nanoTime();
        heartbeatIfDue(now, overlayPresent, noRender);
        // Any state or stack leak ends the run at once, in every stage, before the timeout or
        // stage logic runs.
        if (RenderStateValidation.enabled()
            && (RenderStateValidation.stateLeakDetections() != 0 || RenderStateValidation.stackLeakDetections() != 0)) {
            fail(
                "render_state_leak",
                "stateLeaks=" + RenderStateValidation.stateLeakDetections()
                    + ",stackLeaks=" + RenderStateValidation.stackLeakDetections(),
                overlayPresent,
                noRender
            );
            return;
        }
        if (insideVanillaLifecycleCall) {
            return;
        }
        // When the contract reports the current probe marker as terminal, the probe tick runs
        // without the timeout check. A completed probe counting down its shutdown delay therefore
        // cannot be failed as a timeout.
        if (LifecycleValidationContract.dimensionProbeCompletionIsTerminal(dimensionProbe, dimensionStage.markerName)) {
            tickDimensionProbe(now, overlayPresent, noRender);
            return;
        }
        // In probe mode, every probe stage uses the WORLD_STABLE timeout, measured from the start
        // of the current probe stage. Other runs use the current stage's own timeout.
        long timeoutStartedNanos = dimensionProbe ? dimensionStageStartedNanos : stageStartedNanos;
        LifecycleValidationContract.Stage timeoutStage = dimensionProbe
            ? LifecycleValidationContract.Stage.WORLD_STABLE
            : stage;
        if (LifecycleValidationContract.timedOut(timeoutStartedNanos, now, LifecycleValidationContract.timeoutNanos(timeoutStage))) {
            if (dimensionProbe) {
                failDimension(classifyDimensionTimeout(), "stage_timeout", overlayPresent, noRender);
            } else {
                fail("stage_timeout", "lastEvent=" + dimensionLastEvent, overlayPresent, noRender);
            }
            return;
        }
        if (dimensionProbe) {
            tickDimensionProbe(now, overlayPresent, noRender);
            return;
        }
        // Several stages share one handler, and each handler branches on stage internally. Stages
        // not listed do nothing here.
        switch (stage) {
            case WAIT_WORLD, WORLD_STABLE -> tickWorldStages(overlayPresent, noRender);
            case GUI_INVENTORY, GUI_CHAT, GUI_PAUSE, GUI_OPTIONS, GUI_CLOSE -> tickGui(overlayPresent, noRender);
            case RESIZE_A, RESIZE_B, RESIZE_RESTORE,
                RESIZE_STABLE_A, RESIZE_STABLE_B, RESIZE_STABLE_RESTORE -> tickResize(overlayPresent, noRender);
            case RESOURCE_RELOAD_REQUEST, RESOURCE_RELOAD_WAIT,
                RESOURCE_RELOAD_STABLE, POST_RELOAD_WORLD -> tickReload(overlayPresent, noRender);
            case LEAVE_WORLD_REQUEST, WAIT_TITLE, REENTER_WORLD_REQUEST,
                REENTER_WORLD_WAIT, REENTER_WORLD_STABLE -> tickReconnect(overlayPresent, noRender);
            case FINAL_STABLE -> tickFinalStable(overlayPresent, noRender);
            case SHUTDOWN_REQUEST -> requestShutdown();
            default -> {
            }
        }
    }

    /**
     * Phase one, WAIT_WORLD, needs only a client level and player with no overlay. Phase two,
     * WORLD_STABLE, also needs the integrated server and WORLD_STABLE_FRAMES of progress before
     * the scenario's first stage begins.
     */
    private void tickWorldStages(boolean overlayPresent, boolean noRender) {
        if (stage == LifecycleValidationContract.Stage.WAIT_WORLD) {
            if (minecraft.level != null && minecraft.player != null && !overlayPresent) {
                beginStage(LifecycleValidationContract.Stage.WORLD_STABLE);
            }
            return;
        }
        if (worldReady() && stableFrames(WORLD_STABLE_FRAMES)) {
            passStage("world_ready");
            // FULL enters the chain at GUI, like the GUI scenario. afterGui, afterResize and the
            // reload pass then continue FULL through resize, reload and reconnect, while single
            // scenarios jump to FINAL_STABLE.
            switch (scenario) {
                case GUI -> startGui();
                case RESIZE -> startResize();
                case RESOURCE_RELOAD -> startReload();
                case RECONNECT -> startReconnect();
                case FULL -> startGui();
                // The constructor turns on the probe for this scenario, so tick returns before
                // reaching here unless that invariant is broken.
                case DIMENSION -> throw new IllegalStateException("dimension scenario must use dimension probe");
            }
        }
    }

    /**
     * Restarts the screen cycle at the first expectation, INVENTORY.
     */
    private void startGui() {
        guiIndex = 0;
        beginStage(guiStage(guiIndex));
    }

    /**
     * Each expectation takes two stages. In the GUI stage the screen is opened once, checked
     * against the expectation and held for GUI_STABLE_FRAMES. GUI_CLOSE then clears it and waits
     * the same frame count before the next expectation, or afterGui after the fourth.
     */
    private void tickGui(boolean overlayPresent, boolean noRender) {
        if (stage == LifecycleValidationContract.Stage.GUI_CLOSE) {
            if (!actionDone) {
                minecraft.setScreen(null);
                actionDone = true;
                Initializer.LOGGER.info("LIFECYCLE_ACTION name=gui_close actualAfter={}", screenName());
                return;
            }
            // Closing counts only once no screen is open and frames have progressed since
            // GUI_CLOSE began.
            if (minecraft.screen == null && stableFrames(GUI_STABLE_FRAMES)) {
                passStage("gui_close");
                guiIndex++;
                // guiIndex is bounded by GUI_EXPECTATIONS.length here, which keeps guiStage from
                // receiving an index it would reject.
                if (guiIndex < GUI_EXPECTATIONS.length) {
                    beginStage(guiStage(guiIndex));
                } else {
                    afterGui();
                }
            }
            return;
        }

        // Opening waits until the world is ready, no overlay is showing and frames are drawn, so
        // the screen opens over a live world.
        if (!actionDone) {
            if (worldReady() && !overlayPresent && !noRender) {
                openGui(GUI_EXPECTATIONS[guiIndex]);
                actionDone = true;
                Initializer.LOGGER.info("LIFECYCLE_ACTION name={} expected={} actual={}",
                    stage.markerName(), GUI_EXPECTATIONS[guiIndex], screenName());
            }
            return;
        }

        LifecycleValidationContract.ScreenExpectation expected = GUI_EXPECTATIONS[guiIndex];
        if (!LifecycleValidationContract.screenMatches(expected, screenName())) {
            // A mismatch is tolerated for the first three ticks of the stage, and while an overlay
            // shows. From the fourth tick after beginStage it fails. For example, with
            // stageStartedTick 10, ticks 11 to 13 wait and tick 14 fails.
            if (ticks - stageStartedTick > 3 && !overlayPresent) {
                fail("unexpected_screen", "expected=" + expected + " actual=" + screenName(), overlayPresent, noRender);
            }
            return;
        }
        if (stableFrames(GUI_STABLE_FRAMES)) {
            passStage("gui_screen_stable");
            beginStage(LifecycleValidationContract.Stage.GUI_CLOSE);
        }
    }

    /**
     * Opens the vanilla screen for one expectation on the client thread. Stages that have no
     * screen to open throw instead.
     */
    private void openGui(LifecycleValidationContract.ScreenExpectation expected) {
        switch (expected) {
            case INVENTORY -> {
                // On by default. Setting the property to anything other than "true", compared
                // ignoring case, skips the game-mode switch and opens the inventory in whatever
                // mode the player is in.
                if (Boolean.parseBoolean(System.getProperty("calnotix.devLifecycleSurvivalInventory", "true"))) {
                    // Switch to survival locally, and on the server thread for the matching server player.
                    minecraft.gameMode.setLocalMode(GameType.SURVIVAL);
                    net.minecraft.server.MinecraftServer server = minecraft.getSingleplayerServer();
                    if (server != null && minecraft.player != null) {
                        java.util.UUID playerId = minecraft.player.getUUID();
                        // The server player is looked up by UUID inside the task, on the server
                        // thread. Its mode is changed only if it is not already survival, so
                        // repeating the task has no further effect.
                        server.execute(() -> {
                            net.minecraft.server.level.ServerPlayer serverPlayer =
                                server.getPlayerList().getPlayer(playerId);
                            if (serverPlayer != null && serverPlayer.gameMode.getGameModeForPlayer() != GameType.SURVIVAL) {
                                serverPlayer.setGameMode(GameType.SURVIVAL);
                            }
                        });
                    }
                }
                minecraft.setScreen(new InventoryScreen(minecraft.player));
                // Called after the inventory screen is set, so the fixture sees the open screen.
                InventoryVisualFixture.prepare(minecraft);
            }
            case CHAT -> {
                // Puts a line into chat history before opening the chat screen, so the chat screen
                // has a message to render.
                minecraft.gui.getChat().addMessage(Component.literal("CalnoTix lifecycle validation chat"));
                minecraft.setScreen(new ChatScreen(""));
            }
            case PAUSE -> {
                // The game is paused first, then the pause screen is set explicitly. The expected
                // screen is therefore in place whatever pauseGame itself opens.
                minecraft.pauseGame(false);
                minecraft.setScreen(new PauseScreen(true));
            }
            // The options screen gets a pause screen as its parent, matching how it is reached
            // from the pause menu.
            case OPTIONS -> minecraft.setScreen(new OptionsScreen(new PauseScreen(true), minecraft.options));
            default -> throw new IllegalArgumentException("not an openable GUI: " + expected);
        }
    }

    /**
     * Reached only from GUI or FULL. FULL continues into the resize stages.
     */
    private void afterGui() {
        if (scenario == LifecycleValidationContract.Scenario.GUI) {
            startFinalStable();
        } else {
            startResize();
        }
    }

    private void startResize() {
        beginStage(LifecycleValidationContract.Stage.RESIZE_A);
    }

    /**
     * Each of the three request stages sets the window once and then hands over to its stable
     * stage. A passed stable stage starts the next request: A to B, B to RESTORE, and RESTORE to
     * afterResize.
     */
    private void tickResize(boolean overlayPresent, boolean noRender) {
        if (stage == LifecycleValidationContract.Stage.RESIZE_STABLE_A
            || stage == LifecycleValidationContract.Stage.RESIZE_STABLE_B
            || stage == LifecycleValidationContract.Stage.RESIZE_STABLE_RESTORE) {
            if (resizeStable(overlayPresent, noRender)) {
                passStage("resize_stable");
                if (stage == LifecycleValidationContract.Stage.RESIZE_STABLE_A) {
                    beginStage(LifecycleValidationContract.Stage.RESIZE_B);
                } else if (stage == LifecycleValidationContract.Stage.RESIZE_STABLE_B) {
                    beginStage(LifecycleValidationContract.Stage.RESIZE_RESTORE);
                } else {
                    afterResize();
                }
            }
            return;
        }
        // Each request stage sends one resize. After a successful request the stage has already
        // moved on, so this guard matters only if the stage was not advanced.
        if (actionDone) {
            return;
        }
        int targetWidth;
        int targetHeight;
        // Sizes are fixed at 960x540 and then 1280x720, and the last step returns to the size
        // recorded in the constructor.
        if (stage == LifecycleValidationContract.Stage.RESIZE_A) {
            targetWidth = 960;
            targetHeight = 540;
        } else if (stage == LifecycleValidationContract.Stage.RESIZE_B) {
            targetWidth = 1280;
            targetHeight = 720;
        } else {
            targetWidth = initialWindowWidth;
            targetHeight = initialWindowHeight;
        }
        resizeTargetWidth = targetWidth;
        resizeTargetHeight = targetHeight;
        resizePreviousWidth = minecraft.getWindow().getWidth();
        resizePreviousHeight = minecraft.getWindow().getHeight();
        resizeGenerationBefore = Renderer.getCurrentSwapchainGeneration();
        // For example, if the window is already 1280x720 when RESIZE_B runs, no new swapchain
        // generation is required and only the size and frame checks apply.
        resizeGenerationExpected = resizePreviousWidth != targetWidth || resizePreviousHeight != targetHeight;
        try {
            minecraft.getWindow().setWindowed(targetWidth, targetHeight);
            // Asks the renderer to rebuild the swapchain for the new window size. resizeStable
            // later checks that the generation advanced.
            Renderer.scheduleSwapChainUpdate();
            actionDone = true;
            Initializer.LOGGER.info(
                "LIFECYCLE_ACTION name={} requested={}x{} old={}x{} generationBefore={}",
                stage.markerName(), targetWidth, targetHeight,
                resizePreviousWidth, resizePreviousHeight, resizeGenerationBefore);
            // Pairs each request stage with its stable stage. The pass is logged and the stable
            // stage begins in the same tick as the request.
            LifecycleValidationContract.Stage stableStage = stage == LifecycleValidationContract.Stage.RESIZE_A
                ? LifecycleValidationContract.Stage.RESIZE_STABLE_A
                : stage == LifecycleValidationContract.Stage.RESIZE_B
                    ? LifecycleValidationContract.Stage.RESIZE_STABLE_B
                    : LifecycleValidationContract.Stage.RESIZE_STABLE_RESTORE;
            passStage("resize_requested");
            beginStage(stableStage);
        } catch (RuntimeException exception) {
            fail("resize_request_exception", exception.toString(), overlayPresent, noRender);
        }
    }

    /**
     * Passes once the window has the requested size, the swapchain generation is newer than before
     * the request (when one was expected), frames have progressed since the stable stage began,
     * and nothing blocks rendering. The swapchain details are logged only on success.
     */
    private boolean resizeStable(boolean overlayPresent, boolean noRender) {
        boolean dimensionsMatch = minecraft.getWindow().getWidth() == resizeTargetWidth
            && minecraft.getWindow().getHeight() == resizeTargetHeight;
        boolean generationMatch = !resizeGenerationExpected
            || Renderer.getCurrentSwapchainGeneration() > resizeGenerationBefore;
        boolean frames = stableFrames(RESIZE_STABLE_FRAMES);
        if (dimensionsMatch && generationMatch && frames && !overlayPresent && !noRender) {
            Initializer.LOGGER.info(
                "LIFECYCLE_RESIZE_STABLE requested={}x{} actual={}x{} oldGeneration={} newGeneration={} imageCount={} framesInFlight={} frameSerial={} acquiredImage={}",
                resizeTargetWidth, resizeTargetHeight,
                minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(),
                resizeGenerationBefore, Renderer.getCurrentSwapchainGeneration(),
                swapchainImageCount(), Renderer.getFramesNum(), rendererFrame(),
                Renderer.hasAcquiredSwapchainImage() ? Renderer.getCurrentImage() : -1);
            return true;
        }
        return false;
    }

    /**
     * Reached only from RESIZE or FULL. FULL goes on to the resource reload.
     */
    private void afterResize() {
        if (scenario == LifecycleValidationContract.Scenario.RESIZE) {
            startFinalStable();
        } else {
            startReload();
        }
    }

    private void startReload() {
        beginStage(LifecycleValidationContract.Stage.RESOURCE_RELOAD_REQUEST);
    }

    /**
     * Four stages per reload cycle. REQUEST starts the reload, WAIT polls the future until it is
     * done and the overlay clears, and RELOAD_STABLE and POST_RELOAD_WORLD each need
     * RELOAD_STABLE_FRAMES of stable world rendering. The last stage counts the cycle and decides
     * what follows.
     */
    private void tickReload(boolean overlayPresent, boolean noRender) {
        if (stage == LifecycleValidationContract.Stage.RESOURCE_RELOAD_REQUEST) {
            if (!actionDone) {
                try {
                    // The generation is recorded and the completion-log flag cleared before each
                    // request, so every cycle logs its own completion once.
                    reloadGenerationBefore = Renderer.getCurrentSwapchainGeneration();
                    reloadCompletionLogged = false;
                    reloadFuture = minecraft.reloadResourcePacks();
                    if (reloadFuture == null) {
                        fail("reload_request_returned_null", "future=null", overlayPresent, noRender);
                        return;
                    }
                    actionDone = true;
                    Initializer.LOGGER.info(
                        "LIFECYCLE_RESOURCE_RELOAD_REQUEST accepted=true futureDone={} generationBefore={}",
                        reloadFuture.isDone(), reloadGenerationBefore);
                    passStage("reload_accepted");
                    beginStage(LifecycleValidationContract.Stage.RESOURCE_RELOAD_WAIT);
                } catch (RuntimeException exception) {
                    fail("reload_request_exception", exception.toString(), overlayPresent, noRender);
                }
            }
            return;
        }
        if (stage == LifecycleValidationContract.Stage.RESOURCE_RELOAD_WAIT) {
            // Polled without blocking, so the client keeps ticking and rendering while the reload
            // runs.
            if (!reloadFuture.isDone()) {
                return;
            }
            if (reloadFuture.isCompletedExceptionally()) {
                fail("reload_exceptional_completion", "futureExceptional=true", overlayPresent, noRender);
                return;
            }
            // The completion line is logged only on the first tick that sees the finished future,
            // even if the overlay keeps the stage waiting for several more ticks.
            if (!reloadCompletionLogged) {
                reloadCompletionLogged = true;
                Initializer.LOGGER.info(
                    "LIFECYCLE_RESOURCE_RELOAD_FUTURE done=true exceptional=false generationAfter={} overlay={} screen={}",
                    Renderer.getCurrentSwapchainGeneration(), overlayPresent, screenName());
            }
            // Leaves WAIT only once the reload overlay is gone.
            if (!overlayPresent) {
                beginStage(LifecycleValidationContract.Stage.RESOURCE_RELOAD_STABLE);
            }
            return;
        }
        if (stage == LifecycleValidationContract.Stage.RESOURCE_RELOAD_STABLE) {
            if (worldReady() && !overlayPresent && !noRender && stableFrames(RELOAD_STABLE_FRAMES)) {
                passStage("reload_stable");
                beginStage(LifecycleValidationContract.Stage.POST_RELOAD_WORLD);
            }
            return;
        }
        if (worldReady() && !overlayPresent && !noRender && stableFrames(RELOAD_STABLE_FRAMES)) {
            passStage("post_reload_world");
            reloadsCompleted++;
            Initializer.LOGGER.info(
                "LIFECYCLE_RESOURCE_RELOAD_PASS ordinal={} target={} generation={}",
                reloadsCompleted, RELOAD_TARGET, Renderer.getCurrentSwapchainGeneration());
            // With RELOAD_TARGET 2, the first pass makes reloadsCompleted 1 and starts another
            // cycle, and the second pass moves on. RESOURCE_RELOAD then ends at FINAL_STABLE, and
            // FULL goes on to reconnect.
            if (reloadsCompleted < RELOAD_TARGET) {
                startReload();
            } else if (scenario == LifecycleValidationContract.Scenario.RESOURCE_RELOAD) {
                startFinalStable();
            } else {
                startReconnect();
            }
        }
    }

    private void startReconnect() {
        beginStage(LifecycleValidationContract.Stage.LEAVE_WORLD_REQUEST);
    }

    /**
     * The sequence is leave the world through the normal client flow, wait for the title screen
     * with no level, player, integrated server or renderer world, load the same world again, wait
     * for the overworld, then require REENTER_STABLE_FRAMES of rendering.
     */
    private void tickReconnect(boolean overlayPresent, boolean noRender) {
        if (stage == LifecycleValidationContract.Stage.LEAVE_WORLD_REQUEST) {
            if (!actionDone) {
                // Must be read before clearLevel, which ends the integrated server.
                disconnectingServer = minecraft.getSingleplayerServer();
                Initializer.LOGGER.info(
                    "LIFECYCLE_LEAVE_REQUEST normalClientFlow=clearLevel clientLevelBefore={} playerBefore={} serverRunningBefore={} dimensionBefore={}",
                    levelName(), minecraft.player != null, serverRunning(disconnectingServer),
                    levelDimension(minecraft.level));
                actionDone = true;
                // The flag makes ticks that happen during these vanilla calls return early, and it
                // is cleared in finally even if a call throws.
                insideVanillaLifecycleCall = true;
                try {
                    if (minecraft.level != null) {
                        // Disconnect the active client level, then replace it with TitleScreen.
                        minecraft.level.disconnect();
                    }
                    minecraft.clearLevel(new TitleScreen());
                    passStage("normal_leave_requested");
                    beginStage(LifecycleValidationContract.Stage.WAIT_TITLE);
                } catch (RuntimeException exception) {
                    fail("normal_leave_exception", exception.toString(), overlayPresent, noRender);
                } finally {
                    insideVanillaLifecycleCall = false;
                }
            }
            return;
        }
        if (stage == LifecycleValidationContract.Stage.WAIT_TITLE) {
            // True when there is no WorldRenderer instance or its level has been cleared.
            boolean rendererReset = WorldRenderer.getInstance() == null
                || WorldRenderer.getLevel() == null;
            // Leaving passes only when all five conditions hold together. If any one stays false,
            // the stage waits until its timeout.
            if (minecraft.level == null
                && minecraft.player == null
                && minecraft.screen instanceof TitleScreen
                && !serverRunning(disconnectingServer)
                && rendererReset) {
                Initializer.LOGGER.info(
                    "LIFECYCLE_LEAVE_PASS clientLevelNull=true playerNull=true integratedServerRunning=false title=true rendererWorldReset=true");
                passStage("leave_to_title");
                beginStage(LifecycleValidationContract.Stage.REENTER_WORLD_REQUEST);
            }
            return;
        }
        // loadLevel is called once, under the same re-entrancy flag as the leave step.
        if (stage == LifecycleValidationContract.Stage.REENTER_WORLD_REQUEST) {
            if (!actionDone) {
                actionDone = true;
                insideVanillaLifecycleCall = true;
                Initializer.LOGGER.info("LIFECYCLE_REENTER_REQUEST world={} screen={}", worldName, screenName());
                try {
                    // Loads the world named by calnotix.devAutoLoadWorld, with the current title
                    // screen as the parent screen.
                    minecraft.createWorldOpenFlows().loadLevel(minecraft.screen, worldName);
                    passStage("reenter_request_accepted");
                    beginStage(LifecycleValidationContract.Stage.REENTER_WORLD_WAIT);
                } catch (RuntimeException exception) {
                    fail("reenter_request_exception", exception.toString(), overlayPresent, noRender);
                } finally {
                    insideVanillaLifecycleCall = false;
                }
            }
            return;
        }
        if (stage == LifecycleValidationContract.Stage.REENTER_WORLD_WAIT) {
            // Re-entry counts only when the world is back in the overworld. A world whose player
            // was saved in another dimension never passes this check.
            if (worldReady()
                && levelDimension(minecraft.level).equals(net.minecraft.world.level.Level.OVERWORLD.location().toString())
                && !overlayPresent) {
                Initializer.LOGGER.info(
                    "LIFECYCLE_REENTER_LOADED level={} player=true integratedServerRunning={} rendererLevel={} swapchainGeneration={}",
                    levelName(),
                    serverRunning(minecraft.getSingleplayerServer()),
                    WorldRenderer.getLevel() == minecraft.level,
                    Renderer.getCurrentSwapchainGeneration());
                beginStage(LifecycleValidationContract.Stage.REENTER_WORLD_STABLE);
            }
            return;
        }
        // REENTER_WORLD_STABLE: a second stable render after re-entry.
        if (worldReady() && !overlayPresent && !noRender && stableFrames(REENTER_STABLE_FRAMES)) {
            passStage("second_stable_render");
            startFinalStable();
        }
    }

    private void startFinalStable() {
        beginStage(LifecycleValidationContract.Stage.FINAL_STABLE);
    }

    /**
     * Last check before shutdown, reusing the 20-frame re-entry threshold.
     */
    private void tickFinalStable(boolean overlayPresent, boolean noRender) {
        if (worldReady() && !overlayPresent && !noRender && stableFrames(REENTER_STABLE_FRAMES)) {
            passStage("final_stable");
            beginStage(LifecycleValidationContract.Stage.SHUTDOWN_REQUEST);
        }
    }

    /**
     * Ends a passing non-probe run. It restores the pause option and window size, logs the final
     * counts and stops the client.
     */
    private void requestShutdown() {
        if (shutdownRequested) {
            return;
        }
        // Set first, so later ticks return early and a fail during shutdown is ignored.
        shutdownRequested = true;
        minecraft.setScreen(null);
        minecraft.options.pauseOnLostFocus = originalPauseOnLostFocus;
        // A swapchain update is scheduled only when the window was left at a different size than
        // at startup.
        if (minecraft.getWindow().getWidth() != initialWindowWidth
            || minecraft.getWindow().getHeight() != initialWindowHeight) {
            minecraft.getWindow().setWindowed(initialWindowWidth, initialWindowHeight);
            Renderer.scheduleSwapChainUpdate();
        }
        // The frame delta here counts only from the start of SHUTDOWN_REQUEST, and the validation
        // deltas use that stage's baseline. The totals line that follows uses whole-run counts.
        Initializer.LOGGER.info(
            "LIFECYCLE_STAGE_PASS name=final_shutdown stableFrames={} validationDeltaErrors={} validationDeltaWarnings={}",
            LifecycleValidationContract.frameDelta(stageStartedFrame, rendererFrame()),
            validationErrorDelta(), validationWarningDelta());
        Initializer.LOGGER.info(
            "CALNOTIX_LIFECYCLE_PASS scenario={} validationErrors={} validationWarnings={}",
            scenario, validationErrors(), validationWarnings());
        CreateDynamicObjectContract.logLifecycleCensus();
        Initializer.LOGGER.info(
            "CALNOTIX_RENDER_STATE_VALIDATION checks={} stateLeaks={} stackLeaks={}",
            RenderStateValidation.boundaryChecks(),
            RenderStateValidation.stateLeakDetections(),
            RenderStateValidation.stackLeakDetections());
        minecraft.stop();
    }

    /**
     * Handles one probe tick. SOURCE_STABLE records the starting pose, then each leg runs: server
     * teleport request, server player in target, client level change, client level target, player
     * target, renderer level target, first frame after that, and stable target frames. After the
     * outbound leg to the Nether, the same stages repeat in reverse.
     */
    private void tickDimensionProbe(long now, boolean overlayPresent, boolean noRender) {
        if (dimensionStage == DimensionStage.COMPLETE) {
            // Pre-decrement with a delay of 2: the first tick after completion brings it to 1 and
            // waits, and the second brings it to 0 and stops the client.
            if (--dimensionShutdownDelayTicks <= 0) {
                shutdownRequested = true;
                minecraft.stop();
            }
            return;
        }
        if (dimensionStage == DimensionStage.SOURCE_STABLE) {
            if (worldReady()
                && !overlayPresent
                && stableFrames(WORLD_STABLE_FRAMES)
                && (!CreateDynamicObjectContract.developmentEnabled() || CreateDynamicObjectContract.acceptedDraws() > 0)) {
                // The source is whatever dimension the world loaded in. Only the outbound target
                // is fixed, to the Nether.
                dimensionSource = minecraft.level.dimension();
                dimensionInitialSource = dimensionSource;
                dimensionTarget = Level.NETHER;
                dimensionInitialX = minecraft.player.getX();
                dimensionInitialY = minecraft.player.getY();
                dimensionInitialZ = minecraft.player.getZ();
                dimensionInitialYaw = minecraft.player.getYRot();
                dimensionInitialPitch = minecraft.player.getXRot();
                Initializer.LOGGER.info(
                    "DIMENSION_EVENT source_stable timestampNanos={} dimension={}",
                    now, dimensionSource.location());
                beginDimensionStage(DimensionStage.SERVER_TELEPORT_REQUESTED);
            }
            return;
        }

        // Server-side player and dimension are looked up fresh each tick from the client thread.
        // Both are null when the integrated server or the player is missing.
        net.minecraft.server.MinecraftServer server = minecraft.getSingleplayerServer();
        net.minecraft.server.level.ServerPlayer serverPlayer = server == null || minecraft.player == null
            ? null : server.getPlayerList().getPlayer(minecraft.player.getUUID());
        ResourceKey<Level> serverDimension = serverPlayer == null ? null : serverPlayer.serverLevel().dimension();

        if (dimensionStage == DimensionStage.SERVER_TELEPORT_REQUESTED) {
            // The teleport is dispatched once per leg. beginDimensionStage clears
            // dimensionActionDone when the return leg re-enters this stage.
            if (!dimensionActionDone) {
                dimensionActionDone = true;
                dimensionRequestNanos = now;
                Initializer.LOGGER.info(
                    "DIMENSION_EVENT server_teleport_start timestampNanos={} leg={} source={} target={}",
                    now, dimensionLeg, dimensionSource.location(), dimensionTarget.location());
                if (server == null || serverPlayer == null) {
                    failDimension("VANILLA_TRANSITION_FAILURE", "integrated server/player unavailable", overlayPresent, noRender);
                    return;
                }
                net.minecraft.server.level.ServerLevel targetLevel = server.getLevel(dimensionTarget);
                if (targetLevel == null) {
                    failDimension("VANILLA_TRANSITION_FAILURE", "target ServerLevel unavailable", overlayPresent, noRender);
                    return;
                }
                // The outbound leg lands at fixed coordinates 0.5, 80, 0.5 in the target, keeping
                // the player's current rotation. The return leg restores the recorded position and
                // rotation.
                double targetX = dimensionReturnLeg ? dimensionInitialX : 0.5;
                double targetY = dimensionReturnLeg ? dimensionInitialY : 80.0;
                double targetZ = dimensionReturnLeg ? dimensionInitialZ : 0.5;
                // The teleport runs on the server thread. The client sees its effect only through
                // later polling of serverDimension.
                server.execute(() -> {
                    serverPlayer.teleportTo(targetLevel, targetX, targetY, targetZ,
                        dimensionReturnLeg ? dimensionInitialYaw : serverPlayer.getYRot(),
                        dimensionReturnLeg ? dimensionInitialPitch : serverPlayer.getXRot());
                    dimensionServerChangedNanos = System.nanoTime();
                    Initializer.LOGGER.info(
                        "DIMENSION_EVENT server_player_changed_dimension timestampNanos={} leg={} target={}",
                        dimensionServerChangedNanos, dimensionLeg, serverPlayer.serverLevel().dimension().location());
                });
            }
            // Advances once the polled server player reports the target dimension. Until then the
            // stage waits for its timeout.
            if (dimensionTarget.equals(serverDimension)) {
                dimensionLastEvent = "server_player_changed_dimension";
                beginDimensionStage(DimensionStage.SERVER_PLAYER_CHANGED_DIMENSION);
            }
            return;
        }

        // The client transition counts as started once the client level is gone or no longer in
        // the source dimension. dimensionClientDetachObserved records which of the two was seen.
        if (dimensionStage == DimensionStage.SERVER_PLAYER_CHANGED_DIMENSION) {
            if (minecraft.level == null || !dimensionSource.equals(minecraft.level.dimension())) {
                dimensionClientDetachObserved = minecraft.level == null;
                dimensionLastEvent = "client_transition_started";
                Initializer.LOGGER.info(
                    "DIMENSION_EVENT client_transition_started timestampNanos={} oldLevelDetached={} currentLevel={}",
                    now, dimensionClientDetachObserved, levelName());
                beginDimensionStage(DimensionStage.CLIENT_TRANSITION_STARTED);
            }
            return;
        }

        // Waits for the client level to be in the target dimension.
        if (dimensionStage == DimensionStage.CLIENT_TRANSITION_STARTED) {
            if (minecraft.level != null && dimensionTarget.equals(minecraft.level.dimension())) {
                dimensionLastEvent = "client_level_target";
                Initializer.LOGGER.info(
                    "DIMENSION_EVENT client_level_target timestampNanos={} dimension={} oldLevelDetached={}",
                    now, minecraft.level.dimension().location(), dimensionClientDetachObserved);
                beginDimensionStage(DimensionStage.CLIENT_LEVEL_TARGET);
            }
            return;
        }

        // Waits for the client player's own level to report the target dimension.
        if (dimensionStage == DimensionStage.CLIENT_LEVEL_TARGET) {
            if (minecraft.player != null && dimensionTarget.equals(minecraft.player.level().dimension())) {
                dimensionLastEvent = "player_target";
                Initializer.LOGGER.info(
                    "DIMENSION_EVENT player_target timestampNanos={} dimension={}",
                    now, minecraft.player.level().dimension().location());
                beginDimensionStage(DimensionStage.PLAYER_TARGET);
            }
            return;
        }

        // Waits until the renderer's level is in the target dimension. A missing WorldRenderer
        // instance counts as not there yet.
        if (dimensionStage == DimensionStage.PLAYER_TARGET) {
            ClientLevel rendererLevel = WorldRenderer.getInstance() == null
                ? null : WorldRenderer.getLevel();
            if (rendererLevel != null && dimensionTarget.equals(rendererLevel.dimension())) {
                dimensionRendererTargetObserved = true;
                dimensionLastEvent = "renderer_level_target";
                Initializer.LOGGER.info(
                    "DIMENSION_EVENT renderer_level_target timestampNanos={} dimension={} rendererGeneration={} swapchainGeneration={}",
                    now, rendererLevel.dimension().location(),
                    Renderer.getCurrentSwapchainGeneration(),
                    Renderer.getCurrentSwapchainGeneration());
                // The frame at which the renderer picked up the target. A later frame serial marks
                // the first submission in the target.
                dimensionTargetFrame = rendererFrame();
                beginDimensionStage(DimensionStage.RENDERER_LEVEL_TARGET);
            }
            return;
        }

        if (dimensionStage == DimensionStage.RENDERER_LEVEL_TARGET) {
            // If no renderer existed when the frame was recorded, the value is -1, and this
            // condition never passes.
            if (dimensionTargetFrame >= 0L && rendererFrame() > dimensionTargetFrame) {
                dimensionLastEvent = "first_target_render_submission";
                Initializer.LOGGER.info(
                    "DIMENSION_EVENT first_target_render_submission timestampNanos={} frameSerial={} dimension={}",
                    now, rendererFrame(), levelDimension(minecraft.level));
                beginDimensionStage(DimensionStage.TARGET_STABLE_FRAMES);
            }
            return;
        }

        // Requires WORLD_STABLE_FRAMES of progress counted from the start of this stage, with
        // nothing blocking rendering.
        if (dimensionStage == DimensionStage.TARGET_STABLE_FRAMES) {
            if (!overlayPresent && !noRender && dimensionStableFrames(WORLD_STABLE_FRAMES)) {
                // Only on the return leg with Create tracking on. The stage stays here until the
                // census reports at least two active worlds, and the stage timeout still applies.
                if (dimensionReturnLeg
                    && CreateDynamicObjectContract.developmentEnabled()
                    && CreateDynamicObjectContract.activeWorldCount() < 2) {
                    // On the return leg, wait until the Create census reports both worlds.
                    return;
                }
                dimensionLastEvent = "stable_target_render";
                Initializer.LOGGER.info(
                    "DIMENSION_EVENT stable_target_render timestampNanos={} stableFrames={} dimension={} lastEvent={}",
                    now, LifecycleValidationContract.frameDelta(dimensionStageStartedFrame, rendererFrame()),
                    levelDimension(minecraft.level), dimensionLastEvent);
                // After the outbound leg, source and target are swapped and the teleport stage
                // starts again. After the return leg, the run is recorded as passed.
                if (!dimensionReturnLeg) {
                    dimensionReturnLeg = true;
                    dimensionLeg = 2;
                    dimensionSource = dimensionTarget;
                    dimensionTarget = dimensionInitialSource;
                    Initializer.LOGGER.info(
                        "DIMENSION_EVENT return_leg_start timestampNanos={} source={} target={} firstLegStable=true",
                        now, dimensionSource.location(), dimensionTarget.location());
                    beginDimensionStage(DimensionStage.SERVER_TELEPORT_REQUESTED);
                } else {
                    Initializer.LOGGER.info(
                        "DIMENSION_PROBE_RESULT classification=PASS lastConfirmedEvent={} requestTimestampNanos={} serverTeleportTimestampNanos={} clientTargetTimestampNanos={} firstRenderFrame={}",
                        dimensionLastEvent, dimensionRequestNanos, dimensionServerChangedNanos,
                        now, dimensionTargetFrame);
                    Initializer.LOGGER.info(
                        "DIMENSION_PROBE_CYCLE source={} via={} return={} legs=2",
                        dimensionInitialSource.location(), Level.NETHER.location(),
                        dimensionInitialSource.location());
                    Initializer.LOGGER.info("CALNOTIX_DIMENSION_PROBE_PASS");
                    CreateDynamicObjectContract.logLifecycleCensus();
                    minecraft.options.pauseOnLostFocus = originalPauseOnLostFocus;
                    // Set directly rather than through beginDimensionStage, so COMPLETE gets no
                    // stage-begin log or checkpoint. The two-tick countdown then stops the client.
                    dimensionShutdownDelayTicks = 2;
                    dimensionStage = DimensionStage.COMPLETE;
                }
            }
        }
    }

    /**
     * Starts a probe stage. It also copies the timestamps into the generic stage fields, so
     * stableFrames, the GUI grace count and fail's logged state use the same starting point in
     * probe mode.
     */
    private void beginDimensionStage(DimensionStage next) {
        dimensionStage = next;
        dimensionStageStartedNanos = System.nanoTime();
        dimensionStageStartedFrame = rendererFrame();
        stageStartedFrame = dimensionStageStartedFrame;
        stageStartedNanos = dimensionStageStartedNanos;
        stageStartedTick = ticks;
        dimensionActionDone = false;
        // Entering the teleport stage starts a new leg, so the previous leg's target frame and
        // server timestamp are cleared.
        if (next == DimensionStage.SERVER_TELEPORT_REQUESTED) {
            dimensionTargetFrame = -1L;
            dimensionServerChangedNanos = 0L;
        }
        Initializer.LOGGER.info(
            "DIMENSION_STAGE_BEGIN name={} frameSerial={} level={} player={} rendererLevel={} serverRunning={}",
            next.markerName,
            rendererFrame(), levelName(), minecraft.player != null,
            WorldRenderer.getInstance() != null && WorldRenderer.getLevel() != null,
            serverRunning(minecraft.getSingleplayerServer()));
        GlCompatRuntime.lifecycleCheckpoint("dimension:" + next.markerName);
    }

    /**
     * Logs the classification in two forms, then ends the run through fail, which also restores
     * settings and stops the client.
     */
    private void failDimension(String classification, String reason, boolean overlay, boolean noRender) {
        Initializer.LOGGER.error(
            "DIMENSION_PROBE_RESULT classification={} reason={} lastConfirmedEvent={} level={} player={} overlay={} noRender={}",
            classification, reason, dimensionLastEvent, levelName(), minecraft.player != null, overlay, noRender);
        Initializer.LOGGER.info("DIMENSION_PROBE_CLASSIFICATION {}", classification);
        fail("dimension_probe", reason + " classification=" + classification, overlay, noRender);
    }

    /**
     * Maps the stage that timed out to a failure category. For example, a timeout in
     * CLIENT_LEVEL_TARGET means the player never reached the target, which is
     * VANILLA_TRANSITION_FAILURE. A timeout in PLAYER_TARGET means the renderer never took up the
     * new level, which is RENDERER_LIFECYCLE_FAILURE. SOURCE_STABLE and COMPLETE fall under
     * UNKNOWN.
     */
    private String classifyDimensionTimeout() {
        return switch (dimensionStage) {
            case SERVER_TELEPORT_REQUESTED, SERVER_PLAYER_CHANGED_DIMENSION -> "VANILLA_TRANSITION_FAILURE";
            case CLIENT_TRANSITION_STARTED, CLIENT_LEVEL_TARGET -> "VANILLA_TRANSITION_FAILURE";
            case PLAYER_TARGET, RENDERER_LEVEL_TARGET, TARGET_STABLE_FRAMES -> "RENDERER_LIFECYCLE_FAILURE";
            default -> "UNKNOWN";
        };
    }

    /**
     * Starts a non-probe stage. It clears actionDone and resets the timeout clock, tick and frame
     * bases, and the validation baselines, so every check and delta afterward is measured from
     * this point.
     */
    private void beginStage(LifecycleValidationContract.Stage next) {
        stage = next;
        stageStartedNanos = System.nanoTime();
        stageStartedTick = ticks;
        stageStartedFrame = rendererFrame();
        actionDone = false;
        validationErrorsBefore = validationErrors();
        validationWarningsBefore = validationWarnings();
        Initializer.LOGGER.info(
            "LIFECYCLE_STAGE_BEGIN name={} scenario={} tick={} frameSerial={} validationErrorsBefore={} validationWarningsBefore={} state={}",
            next.markerName(), scenario, ticks, stageStartedFrame,
            validationErrorsBefore, validationWarningsBefore, compactState());
        GlCompatRuntime.lifecycleCheckpoint("stage-begin:" + next.markerName());
    }

    /**
     * Logs that the current stage passed, with frames and validation deltas since beginStage. Call
     * it before beginStage, because beginStage resets those bases.
     */
    private void passStage(String reason) {
        Initializer.LOGGER.info(
            "LIFECYCLE_STAGE_PASS name={} reason={} stableFrames={} validationDeltaErrors={} validationDeltaWarnings={} frameSerial={} state={}",
            stage.markerName(), reason,
            LifecycleValidationContract.frameDelta(stageStartedFrame, rendererFrame()),
            validationErrorDelta(), validationWarningDelta(), rendererFrame(), compactState());
        GlCompatRuntime.lifecycleCheckpoint("stage-pass:" + stage.markerName());
    }

    /**
     * The first call always logs, since lastHeartbeatNanos starts at 0. After that a line is
     * written once 3 seconds have passed: with the last line at 1.0e9 ns, a tick at 3.9e9 skips
     * and one at 4.0e9 logs.
     */
    private void heartbeatIfDue(long now, boolean overlayPresent, boolean noRender) {
        if (now - lastHeartbeatNanos < HEARTBEAT_INTERVAL_NANOS && lastHeartbeatNanos != 0L) {
            return;
        }
        lastHeartbeatNanos = now;
        String prefix = dimensionProbe ? "DIMENSION_HEARTBEAT" : "LIFECYCLE_HEARTBEAT";
        Initializer.LOGGER.info(
            "{} stage={} ticks={} wallMs={} screen={} overlay={} level={} player={} noRender={} window={}x{} swapchainGeneration={} imageCount={} framesInFlight={} rendererRecording={} acquiredImage={} frameSerial={} rendererGeneration={} integratedServerRunning={} serverPlayerDimension={} rendererLevel={} retirementPending={} liveBuffers={} liveImages={}",
            prefix, dimensionProbe ? dimensionStage.markerName : stage.markerName(), ticks,
            (now - startedNanos) / 1_000_000L, screenName(), overlayPresent, levelName(),
            minecraft.player != null, noRender,
            minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(),
            Renderer.getCurrentSwapchainGeneration(), swapchainImageCount(),
            Renderer.getFramesNum(), Renderer.getInstance() != null && Renderer.isRecording(),
            Renderer.hasAcquiredSwapchainImage() ? Renderer.getCurrentImage() : -1,
            rendererFrame(), Renderer.getCurrentSwapchainGeneration(),
            serverRunning(minecraft.getSingleplayerServer()), serverPlayerDimension(),
            WorldRenderer.getInstance() != null && WorldRenderer.getLevel() != null,
            retirementPending(), liveBuffers(), liveImages());
    }

    /**
     * Ends the run as failed. It logs the reason and counts, makes a best-effort attempt to
     * restore the screen, pause option and window size, then stops the client.
     */
    private void fail(String reason, String details, boolean overlayPresent, boolean noRender) {
        // Only the first failure is reported, and a failure after shutdown has started is ignored.
        if (failed || shutdownRequested) {
            return;
        }
        failed = true;
        Initializer.LOGGER.error(
            "LIFECYCLE_STAGE_FAIL name={} reason={} details={} state={} overlay={} noRender={}",
            stage.markerName(), reason, details, compactState(), overlayPresent, noRender);
        Initializer.LOGGER.info(
            "CALNOTIX_LIFECYCLE_FAIL scenario={} validationErrors={} validationWarnings={}",
            scenario, validationErrors(), validationWarnings());
        Initializer.LOGGER.info(
            "CALNOTIX_RENDER_STATE_VALIDATION checks={} stateLeaks={} stackLeaks={}",
            RenderStateValidation.boundaryChecks(),
            RenderStateValidation.stateLeakDetections(),
            RenderStateValidation.stackLeakDetections());
        // Cleanup errors are logged as a warning and do not keep the stop call from running.
        try {
            minecraft.setScreen(null);
            minecraft.options.pauseOnLostFocus = originalPauseOnLostFocus;
            if (minecraft.getWindow().getWidth() != initialWindowWidth
                || minecraft.getWindow().getHeight() != initialWindowHeight) {
                minecraft.getWindow().setWindowed(initialWindowWidth, initialWindowHeight);
                Renderer.scheduleSwapChainUpdate();
            }
        } catch (RuntimeException cleanupException) {
            Initializer.LOGGER.warn("LIFECYCLE_CLEANUP_FAILED reason={}", cleanupException.toString());
        }
        minecraft.stop();
    }

    /**
     * Frame-progress check against the current stage's starting frame serial. Both sides are -1
     * while no Renderer instance exists.
     */
    private boolean stableFrames(int required) {
        return LifecycleValidationContract.frameProgressed(
            stageStartedFrame, rendererFrame(), required);
    }

    private boolean dimensionStableFrames(int required) {
        return LifecycleValidationContract.frameProgressed(
            dimensionStageStartedFrame, rendererFrame(), required);
    }

    /**
     * Requires an integrated server as well as a client level and player, so a multiplayer
     * connection never counts as ready.
     */
    private boolean worldReady() {
        return minecraft.level != null
            && minecraft.player != null
            && minecraft.getSingleplayerServer() != null;
    }

    /**
     * -1 when no Renderer instance exists. Frame-based checks depend on this serial advancing.
     */
    private long rendererFrame() {
        Renderer renderer = Renderer.getInstance();
        return renderer == null ? -1L : renderer.getFrameSerial();
    }

    private String screenName() {
        return minecraft.screen == null ? "null" : minecraft.screen.getClass().getName();
    }

    private String levelName() {
        return minecraft.level == null ? "<none>" : minecraft.level.dimension().location().toString();
    }

    private String levelDimension(ClientLevel level) {
        return level == null ? "<none>" : level.dimension().location().toString();
    }

    private String serverPlayerDimension() {
        net.minecraft.server.MinecraftServer server = minecraft.getSingleplayerServer();
        net.minecraft.server.level.ServerPlayer serverPlayer = server == null || minecraft.player == null
            ? null : server.getPlayerList().getPlayer(minecraft.player.getUUID());
        return serverPlayer == null ? "<none>" : serverPlayer.serverLevel().dimension().location().toString();
    }

    /**
     * Counts as running only while the server's thread exists and is alive. That is how WAIT_TITLE
     * confirms the captured server has stopped.
     */
    private static boolean serverRunning(net.minecraft.server.MinecraftServer server) {
        return server != null && server.getRunningThread() != null && server.getRunningThread().isAlive();
    }

    private int swapchainImageCount() {
        Renderer renderer = Renderer.getInstance();
        if (renderer == null) return -1;
        net.calnotix.vulkan.framebuffer.SwapChain swapChain = renderer.getSwapChain();
        return swapChain == null ? -1 : swapChain.getImagesNum();
    }

    /**
     * Memory manager counts for the heartbeat. These helpers return -1 when no manager instance
     * exists.
     */
    private int retirementPending() {
        net.calnotix.vulkan.memory.MemoryManager memory = net.calnotix.vulkan.memory.MemoryManager.getInstance();
        return memory == null ? -1 : memory.pendingRetirementCount();
    }

    private int liveBuffers() {
        net.calnotix.vulkan.memory.MemoryManager memory = net.calnotix.vulkan.memory.MemoryManager.getInstance();
        return memory == null ? -1 : memory.liveBufferCount();
    }

    private int liveImages() {
        net.calnotix.vulkan.memory.MemoryManager memory = net.calnotix.vulkan.memory.MemoryManager.getInstance();
        return memory == null ? -1 : memory.liveImageCount();
    }

    private String compactState() {
        return "screen=" + screenName()
            + ",level=" + levelName()
            + ",player=" + (minecraft.player != null)
            + ",frame=" + rendererFrame()
            + ",rendererGeneration=" + Renderer.getCurrentSwapchainGeneration()
            + ",stateLeaks=" + RenderStateValidation.stateLeakDetections()
            + ",stackLeaks=" + RenderStateValidation.stackLeakDetections();
    }

    private int validationErrors() {
        return VulkanValidationProbe.errorCount();
    }

    private int validationWarnings() {
        return VulkanValidationProbe.warningCount();
    }

    /**
     * The long baseline is narrowed to int, and a negative difference is clamped to 0. A baseline
     * of 5 with a current count of 3 reports 0.
     */
    private int validationErrorDelta() {
        return Math.max(0, validationErrors() - (int) validationErrorsBefore);
    }

    private int validationWarningDelta() {
        return Math.max(0, validationWarnings() - (int) validationWarningsBefore);
    }

    /**
     * Must match the order of GUI_EXPECTATIONS. Indices outside 0 to 3 throw.
     */
    private static LifecycleValidationContract.Stage guiStage(int index) {
        return switch (index) {
            case 0 -> LifecycleValidationContract.Stage.GUI_INVENTORY;
            case 1 -> LifecycleValidationContract.Stage.GUI_CHAT;
            case 2 -> LifecycleValidationContract.Stage.GUI_PAUSE;
            case 3 -> LifecycleValidationContract.Stage.GUI_OPTIONS;
            default -> throw new IllegalArgumentException("invalid GUI index " + index);
        };
    }
}
