/*
 * Pure decision helpers for a staged lifecycle test: parsing the scenario name, choosing a timeout
 * per stage, checking frame and time progress, and matching the current screen's class name
 * against what a stage expects. Every input is a plain value such as a frame counter, a nanosecond
 * timestamp or a class name.
 */
package net.calnotix.dev;

import java.util.Locale;

/**
 * Lifecycle validation vocabulary: scenarios, stages, stage timeouts and
 * screen checks. Free of Minecraft and Vulkan types.
 */
public final class LifecycleValidationContract {
    /**
     * Values produced by parseScenario; FULL is also the fallback for unknown names.
     */
    public enum Scenario {
        FULL,
        GUI,
        RESIZE,
        RESOURCE_RELOAD,
        RECONNECT,
        DIMENSION
    }

    /**
     * Lifecycle stages in order; {@link #COMPLETE} and {@link #FAILED} are terminal.
     */
    public enum Stage {
        WAIT_WORLD("wait_world"),
        WORLD_STABLE("world_stable"),
        GUI_INVENTORY("gui_inventory"),
        GUI_CHAT("gui_chat"),
        GUI_PAUSE("gui_pause"),
        GUI_OPTIONS("gui_options"),
        GUI_CLOSE("gui_close"),
        RESIZE_A("resize_a"),
        RESIZE_STABLE_A("resize_stable_a"),
        RESIZE_B("resize_b"),
        RESIZE_STABLE_B("resize_stable_b"),
        RESIZE_RESTORE("resize_restore"),
        RESIZE_STABLE_RESTORE("resize_stable_restore"),
        RESOURCE_RELOAD_REQUEST("resource_reload_request"),
        RESOURCE_RELOAD_WAIT("resource_reload_wait"),
        RESOURCE_RELOAD_STABLE("resource_reload_stable"),
        POST_RELOAD_WORLD("post_reload_world"),
        LEAVE_WORLD_REQUEST("leave_world_request"),
        WAIT_TITLE("wait_title"),
        REENTER_WORLD_REQUEST("reenter_world_request"),
        REENTER_WORLD_WAIT("reenter_world_wait"),
        REENTER_WORLD_STABLE("reenter_world_stable"),
        FINAL_STABLE("final_stable"),
        SHUTDOWN_REQUEST("shutdown_request"),
        COMPLETE("complete"),
        FAILED("failed");

        /**
         * Lowercase name of the stage; COMPLETE's is "complete", the value
         * dimensionProbeCompletionIsTerminal compares against.
         */
        private final String markerName;

        Stage(String markerName) {
            this.markerName = markerName;
        }

        public String markerName() {
            return markerName;
        }

        public boolean isTerminal() {
            return this == COMPLETE || this == FAILED;
        }
    }

    /**
     * Screen categories tested by screenMatches.
     */
    public enum ScreenExpectation {
        WORLD,
        INVENTORY,
        CHAT,
        PAUSE,
        OPTIONS,
        TITLE
    }

    /** Default per-stage timeout. */
    public static final long DEFAULT_STAGE_TIMEOUT_NANOS = 45_000_000_000L;

    /** Timeout for world join and re-entry stages. */
    public static final long WORLD_STAGE_TIMEOUT_NANOS = 60_000_000_000L;

    /** Timeout for resource reload stages. */
    public static final long RELOAD_STAGE_TIMEOUT_NANOS = 60_000_000_000L;

    /** Timeout for leaving the world and waiting for the title screen. */
    public static final long DISCONNECT_STAGE_TIMEOUT_NANOS = 60_000_000_000L;

    private LifecycleValidationContract() {
    }

    public static Scenario parseScenario(String rawScenario) {
        // Input is trimmed and upper-cased before matching, so " reload " gives RESOURCE_RELOAD;
        // null, "full" and any unrecognized text all give FULL.
        String scenario = rawScenario == null ? "full" : rawScenario.trim().toUpperCase(Locale.ROOT);
        return switch (scenario) {
            case "GUI" -> Scenario.GUI;
            case "RESIZE" -> Scenario.RESIZE;
            case "RESOURCE_RELOAD", "RELOAD" -> Scenario.RESOURCE_RELOAD;
            case "RECONNECT", "LEAVE_REENTER" -> Scenario.RECONNECT;
            case "DIMENSION", "DIMENSION_TRANSITION" -> Scenario.DIMENSION;
            default -> Scenario.FULL;
        };
    }

    public static long timeoutNanos(Stage stage) {
        // Optional global override in milliseconds; non-positive values are ignored.
        long overrideMillis = Long.getLong("calnotix.devLifecycleStageTimeoutMs", -1L);
        // Example: a 5000 ms override becomes 5_000_000_000 ns and replaces the timeout of every
        // stage.
        if (overrideMillis > 0L) return overrideMillis * 1_000_000L;
        // World join, re-entry, reload and disconnect stages get 60 s; all others, including the
        // GUI and resize stages, get 45 s.
        return switch (stage) {
            case WAIT_WORLD, WORLD_STABLE, REENTER_WORLD_WAIT, REENTER_WORLD_STABLE ->
                    WORLD_STAGE_TIMEOUT_NANOS;
            case RESOURCE_RELOAD_REQUEST, RESOURCE_RELOAD_WAIT, RESOURCE_RELOAD_STABLE ->
                    RELOAD_STAGE_TIMEOUT_NANOS;
            case LEAVE_WORLD_REQUEST, WAIT_TITLE -> DISCONNECT_STAGE_TIMEOUT_NANOS;
            default -> DEFAULT_STAGE_TIMEOUT_NANOS;
        };
    }

    /**
     * Returns true once at least {@code requiredFrames} frames have passed
     * since the stage started, or when no frames are required.
     */
    public static boolean frameProgressed(long stageStartFrame, long currentFrame, int requiredFrames) {
        // Example: start 100 and current 103 give a delta of 3, so 3 required frames return true
        // and 4 return false.
        return requiredFrames <= 0 || frameDelta(stageStartFrame, currentFrame) >= requiredFrames;
    }

    public static long frameDelta(long stageStartFrame, long currentFrame) {
        // Clamped at zero, so a current frame behind the start (start 100, current 90) gives 0
        // rather than -10.
        return Math.max(0L, currentFrame - stageStartFrame);
    }

    /** In a dimension probe, reaching the "complete" stage ends the run. */
    public static boolean dimensionProbeCompletionIsTerminal(boolean dimensionProbe, String stageName) {
        return dimensionProbe && "complete".equals(stageName);
    }

    public static boolean timedOut(long stageStartedAtNanos, long nowNanos, long timeoutNanos) {
        // Inclusive: a stage started at 0 with a 45 s timeout counts as timed out at exactly
        // 45_000_000_000 ns.
        return nowNanos - stageStartedAtNanos >= timeoutNanos;
    }

    /** Matches the current screen by class-name suffix. */
    public static boolean screenMatches(ScreenExpectation expectation, String actualClassName) {
        // A null class name becomes empty, which matches only WORLD.
        String name = actualClassName == null ? "" : actualClassName;
        return switch (expectation) {
            case WORLD -> name.isEmpty() || name.equals("<none>") || name.equals("null");
            // Any name ending in CreativeModeInventoryScreen also ends in InventoryScreen, so the
            // first test already covers it.
            case INVENTORY -> name.endsWith("InventoryScreen") || name.endsWith("CreativeModeInventoryScreen");
            case CHAT -> name.endsWith("ChatScreen");
            case PAUSE -> name.endsWith("PauseScreen");
            // VOptionScreen is listed separately because it does not end in OptionsScreen.
            case OPTIONS -> name.endsWith("OptionsScreen") || name.endsWith("VOptionScreen");
            case TITLE -> name.endsWith("TitleScreen");
        };
    }
}
