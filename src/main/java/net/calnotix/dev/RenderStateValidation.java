/*
 * Counts render-state leaks in dev runs when the calnotix.devRenderStateValidation system property
 * is true. checkBoundary compares a fresh RenderStateSnapshot against an expected state and logs
 * the differing fields. checkStacks reports any GUI item or entity render-state depth left
 * non-zero. The static counters accumulate across calls until reset clears them.
 */
package net.calnotix.dev;

import net.calnotix.Initializer;
import net.calnotix.compat.render.GuiEntityRenderState;
import net.calnotix.compat.render.GuiItemRenderState;
import net.calnotix.compat.render.RenderStateSnapshot;

public final class RenderStateValidation {
    private static final String PROPERTY = "calnotix.devRenderStateValidation";
    private static int stateLeakDetections;
    private static int stackLeakDetections;
    private static long boundaryChecks;

    private RenderStateValidation() {
    }

    public static boolean enabled() {
        // The property is read on every call, so it can be toggled while running.
        return Boolean.getBoolean(PROPERTY);
    }

    public static void checkBoundary(String boundary, RenderStateSnapshot.State expected) {
        if (!enabled()) {
            return;
        }
        // Counts each check made while enabled, whether or not a leak is found.
        boundaryChecks++;
        RenderStateSnapshot.State actual = RenderStateSnapshot.capture().state();
        if (!expected.equals(actual)) {
            stateLeakDetections++;
            Initializer.LOGGER.error("RENDER_STATE_LEAK boundary={} fields={}", boundary, expected.differences(actual));
        }
    }

    public static void checkStacks(String owner) {
        if (!enabled()) {
            return;
        }
        // For each kind, active boundaries plus pending entries must sum to zero; an item depth of
        // 1+0 already triggers a report.
        int item = GuiItemRenderState.activeBoundaryDepth() + GuiItemRenderState.pendingDepth();
        int entity = GuiEntityRenderState.activeBoundaryDepth() + GuiEntityRenderState.pendingDepth();
        if (item != 0 || entity != 0) {
            stackLeakDetections++;
            Initializer.LOGGER.error("RENDER_STATE_STACK_LEAK owner={} itemDepth={} entityDepth={}", owner, item, entity);
        }
    }

    public static int stateLeakDetections() {
        return stateLeakDetections;
    }

    public static int stackLeakDetections() {
        return stackLeakDetections;
    }

    public static long boundaryChecks() {
        return boundaryChecks;
    }

    public static void reset() {
        stateLeakDetections = 0;
        stackLeakDetections = 0;
        boundaryChecks = 0L;
    }
}
