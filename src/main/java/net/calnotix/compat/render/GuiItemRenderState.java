package net.calnotix.compat.render;

import java.util.ArrayDeque;
import java.util.Deque;

import net.calnotix.dev.RenderStateValidation;
import net.calnotix.vulkan.VRenderSystem;

import org.lwjgl.opengl.GL11;

/**
 * Preserves the caller's render state around GUI item drawing and keeps the prepared state for
 * deferred flushes.
 */
public final class GuiItemRenderState {
    private static final ThreadLocal<Deque<Boundary>> ACTIVE = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * finish pushes only when this is empty, so it holds at most one entry.
     */
    private static final ThreadLocal<Deque<Pending>> PENDING = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Counter so tooltip overlays can nest.
     */
    private static final ThreadLocal<Integer> TOOLTIP_DEPTH = ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Integer> FLUSH_DEPTH = ThreadLocal.withInitial(() -> 0);

    private GuiItemRenderState() {
    }

    /** Capture the caller, apply the shared GUI item pipeline, and capture it for deferred draws. */
    public static Boundary begin(boolean gui3dPreview) {
        RenderStateSnapshot caller = RenderStateSnapshot.capture(RenderStateSnapshot.Profile.GUI_ITEM);
        prepare(gui3dPreview);
        RenderStateSnapshot prepared = RenderStateSnapshot.capture(RenderStateSnapshot.Profile.GUI_ITEM);
        Boundary boundary = new Boundary(caller, prepared);
        ACTIVE.get().push(boundary);
        return boundary;
    }

    private static void prepare(boolean gui3dPreview) {
        VRenderSystem.setGuiRenderPass(true);
        VRenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        VRenderSystem.colorMask(true, true, true, true);

        // Tooltip items draw over other GUI content, so depth test and depth writes are off.
        if (isTooltipOverlayActive()) {
            VRenderSystem.disableDepthTest();
            VRenderSystem.depthMask(false);
            VRenderSystem.disableCull();
        } else {
            VRenderSystem.enableDepthTest();
            VRenderSystem.depthMask(true);
            if (gui3dPreview) {
                // 3D previews may use either face winding, so culling is disabled.
                VRenderSystem.disableCull();
            } else {
                VRenderSystem.enableCull();
            }
        }
        VRenderSystem.enableBlend();
        VRenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        VRenderSystem.setPolygonModeGL(GL11.GL_FILL);
    }

    public static boolean hasDeferredDrawState() {
        return !PENDING.get().isEmpty();
    }

    public static boolean prepareDeferredDraw() {
        Pending pending = PENDING.get().peek();
        if (pending == null) {
            return false;
        }
        pending.prepared.restore();
        return true;
    }

    public static void restoreDeferredDrawState() {
        Pending pending = PENDING.get().poll();
        if (pending != null) {
            pending.caller.restore();
        }
    }

    /** Restore the caller state without consuming the pending entry. */
    public static void restoreTypedFlushState() {
        Pending pending = PENDING.get().peek();
        if (pending != null) {
            pending.caller.restore();
        }
    }

    /** Drop the oldest pending state and restore its caller. */
    public static void finishBatch() {
        // Same as restoreDeferredDrawState, but it also clears empty thread locals.
        Pending pending = PENDING.get().poll();
        if (pending != null) {
            pending.caller.restore();
        }
        clearEmptyThreadLocals();
    }

    /** Apply the pending prepared state for a full flush; returns false if a flush is already running. */
    public static boolean beginFullFlush() {
        if (FLUSH_DEPTH.get() != 0) {
            return false;
        }
        FLUSH_DEPTH.set(1);
        // A missing pending entry leaves the current state untouched, but the caller still owns
        // the flush.
        prepareDeferredDraw();
        return true;
    }

    public static boolean beginTypedFlush() {
        if (FLUSH_DEPTH.get() != 0) {
            return false;
        }
        FLUSH_DEPTH.set(1);
        prepareDeferredDraw();
        return true;
    }

    /**
     * Non-owners return at once so a nested flush cannot consume the pending entry.
     */
    public static void endFullFlush(boolean owner) {
        if (!owner) {
            return;
        }
        FLUSH_DEPTH.remove();
        restoreDeferredDrawState();
    }

    public static void endTypedFlush(boolean owner) {
        if (!owner) {
            return;
        }
        FLUSH_DEPTH.remove();
        // Peeks only, so the pending entry outlives typed flushes until a full flush or
        // finishBatch.
        restoreTypedFlushState();
    }

    /** Enter a tooltip overlay; items prepared inside it draw without depth test or culling. */
    public static void beginTooltipOverlay() {
        TOOLTIP_DEPTH.set(TOOLTIP_DEPTH.get() + 1);
    }

    /** Undo one {@link #beginTooltipOverlay()}. */
    public static void endTooltipOverlay() {
        int depth = TOOLTIP_DEPTH.get();
        // At depth 1 or below the counter is reset to 0, so extra end calls never make it
        // negative.
        if (depth <= 1) {
            TOOLTIP_DEPTH.remove();
        } else {
            TOOLTIP_DEPTH.set(depth - 1);
        }
    }

    public static boolean isTooltipOverlayActive() {
        return TOOLTIP_DEPTH.get() > 0;
    }

    public static int activeBoundaryDepth() {
        return ACTIVE.get().size();
    }

    public static int pendingDepth() {
        return PENDING.get().size();
    }

    /** Clears all thread-local state. */
    public static void abortAll() {
        ACTIVE.remove();
        PENDING.remove();
        TOOLTIP_DEPTH.remove();
        FLUSH_DEPTH.remove();
    }

    /**
     * Only the innermost open boundary may finish. Any other order throws.
     */
    private static void finish(Boundary boundary) {
        Deque<Boundary> active = ACTIVE.get();
        if (active.peek() != boundary) {
            throw new IllegalStateException("GUI item boundary nesting violation");
        }
        active.pop();

        RenderStateSnapshot.State prepared = boundary.prepared.state();
        Pending existing = PENDING.get().peek();
        if (existing == null) {
            // The pending entry keeps the oldest caller, that of the outermost open boundary, so
            // the final restore returns to the state before the first item.
            Boundary outermost = active.isEmpty() ? boundary : active.peekLast();
            PENDING.get().push(new Pending(outermost.caller, boundary.prepared));
        } else {
            // Merge into the existing pending state, keeping a capability only if both states
            // enable it; the oldest caller is kept.
            existing.prepared = mergePrepared(existing.prepared.state(), prepared);
        }

        boundary.caller.restore();
        RenderStateValidation.checkBoundary("GUI_ITEM", boundary.caller.state());
        clearEmptyThreadLocals();
    }

    private static RenderStateSnapshot mergePrepared(
            RenderStateSnapshot.State first,
            RenderStateSnapshot.State second) {
        // Every field other than the three merged ones comes from the newer prepared state.
        return RenderStateSnapshot.capture(second.toBuilder()
                .cullEnabled(first.cullEnabled() && second.cullEnabled())
                .depthTestEnabled(first.depthTestEnabled() && second.depthTestEnabled())
                .depthWriteMask(first.depthWriteMask() && second.depthWriteMask())
                .build());
    }

    /**
     * Drops empty deques so idle threads keep no per-thread entries.
     */
    private static void clearEmptyThreadLocals() {
        if (ACTIVE.get().isEmpty()) {
            ACTIVE.remove();
        }
        if (PENDING.get().isEmpty()) {
            PENDING.remove();
        }
    }

    /**
     * Intended for try-with-resources. A second close does nothing.
     */
    public static final class Boundary implements AutoCloseable {
        private final RenderStateSnapshot caller;
        private final RenderStateSnapshot prepared;
        private boolean closed;

        private Boundary(RenderStateSnapshot caller, RenderStateSnapshot prepared) {
            this.caller = caller;
            this.prepared = prepared;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            // Set before finish, so a boundary that fails the nesting check is not retried by a
            // later close.
            closed = true;
            finish(this);
        }
    }

    private static final class Pending {
        private final RenderStateSnapshot caller;
        private RenderStateSnapshot prepared;

        private Pending(RenderStateSnapshot caller, RenderStateSnapshot prepared) {
            this.caller = caller;
            this.prepared = prepared;
        }
    }
}
