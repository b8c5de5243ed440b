/*
 * Maps a debug display coordinate onto a render target's pixel grid and packages the result for
 * logging. orientationFor picks whether the target is treated as top-left or bottom-left origin,
 * and toTarget clamps the point and flips Y for bottom-left targets.
 */
package net.calnotix.vulkan.util;

import java.util.Locale;

public final class DebugPixelCoordinate {
    public enum Orientation {
        TOP_LEFT,
        BOTTOM_LEFT
    }

    private DebugPixelCoordinate() {
    }

    /**
     * Only the display target or the swapchain side counts as top-left; every other combination is
     * bottom-left.
     */
    public static Orientation orientationFor(String stage, String targetName, String side) {
        return "display".equals(targetName) || "swapchain".equals(side)
            ? Orientation.TOP_LEFT
            : Orientation.BOTTOM_LEFT;
    }

    public static TargetPoint toTarget(int displayX, int displayY, int targetWidth, int targetHeight, Orientation orientation) {
        int x = clamp(displayX, 0, Math.max(0, targetWidth - 1));
        int y = clamp(displayY, 0, Math.max(0, targetHeight - 1));
        // The flip comes after clamping, so height 100 and displayY 10 give targetY 89, and a
        // zero-sized target maps to 0.
        if (orientation == Orientation.BOTTOM_LEFT) {
            y = Math.max(0, targetHeight - 1) - y;
        }
        // The record keeps the original unclamped display values alongside the clamped target
        // ones.
        return new TargetPoint(displayX, displayY, x, y, orientation);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public record TargetPoint(int displayX, int displayY, int targetX, int targetY, Orientation orientation) {
        public String logString() {
            return String.format(
                Locale.ROOT,
                "display=(%d,%d) target=(%d,%d) orientation=%s",
                displayX,
                displayY,
                targetX,
                targetY,
                orientation
            );
        }
    }
}
