/*
 * Keeps a per-thread stack of GUI entity boundaries plus one pending token for draws that are
 * flushed after the boundaries close. begin records the caller's state, applies a fixed pipeline
 * and records the result. end pops the newest boundary, restores its caller, and leaves a token
 * that pairs the outermost caller with the latest prepared state. Flushes bracket their draws with
 * begin*Flush and end*Flush, which reapply the prepared state and then the caller state.
 */
package net.calnotix.compat.render;

import java.util.ArrayDeque;
import java.util.Deque;

import net.calnotix.dev.RenderStateValidation;
import net.calnotix.vulkan.VRenderSystem;

import org.lwjgl.opengl.GL11;

/**
 * Balanced GUI entity model boundary with typed-buffer-aware handoffs.
 */
public final class GuiEntityRenderState {
    private static final ThreadLocal<Deque<Boundary>> ACTIVE = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * At most one token per thread; it outlives end and is cleared only by
     * restoreDeferredDrawState, endFullFlush or abortAll.
     */
    private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();
    /**
     * Only ever 0 or 1; it marks that a flush on this thread already owns the state.
     */
    private static final ThreadLocal<Integer> FLUSH_DEPTH = ThreadLocal.withInitial(() -> 0);

    private GuiEntityRenderState() {
    }

    public static void begin() {
        RenderStateSnapshot caller = RenderStateSnapshot.capture(RenderStateSnapshot.Profile.GUI_ENTITY);

        // Fixed pipeline: white shader color, every color channel written, depth test and writes
        // on, source-alpha blending for color with alpha replaced by the source alpha, no culling,
        // and filled polygons.
        VRenderSystem.setGuiRenderPass(true);
        VRenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        VRenderSystem.colorMask(true, true, true, true);
        VRenderSystem.enableDepthTest();
        VRenderSystem.depthMask(true);
        VRenderSystem.enableBlend();
        VRenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        VRenderSystem.disableCull();
        VRenderSystem.setPolygonModeGL(GL11.GL_FILL);

        // Captured after the changes so a deferred draw can reapply this pipeline after end has
        // undone it.
        RenderStateSnapshot prepared = RenderStateSnapshot.capture(RenderStateSnapshot.Profile.GUI_ENTITY);
        ACTIVE.get().push(new Boundary(caller, prepared));
    }

    public static void end() {
        Deque<Boundary> active = ACTIVE.get();
        Boundary boundary = active.poll();
        if (boundary == null) {
            throw new IllegalStateException("GUI entity boundary underflow");
        }

        // Always leave a token so an internal flush can bind the correct model state.
        Pending pending = PENDING.get();
        // The first end creates the token with the caller of the outermost open boundary, the
        // state from before the first begin. Later ends only swap in their prepared state.
        if (pending == null) {
            // Example: with A open around B, ending B leaves A at the deque's tail, so the token
            // takes A's caller and B's prepared state.
            Boundary outermost = active.isEmpty() ? boundary : active.peekLast();
            PENDING.set(new Pending(outermost.caller, boundary.prepared));
        } else {
            pending.prepared = boundary.prepared;
        }
        // Returns only to this boundary's own caller; for a nested boundary that is the state
        // inside the enclosing one, not the outermost caller.
        boundary.caller.restore();
        RenderStateValidation.checkBoundary("GUI_ENTITY", boundary.caller.state());
        clearEmptyThreadLocals();
    }

    public static boolean hasDeferredDrawState() {
        return PENDING.get() != null;
    }

    public static boolean prepareDeferredDraw() {
        Pending pending = PENDING.get();
        if (pending == null) {
            return false;
        }
        pending.prepared.restore();
        return true;
    }

    public static void restoreDeferredDrawState() {
        Pending pending = PENDING.get();
        PENDING.remove();
        if (pending != null) {
            pending.caller.restore();
        }
    }

    /** Restore the caller state without consuming the pending token. */
    public static void restoreTypedFlushState() {
        Pending pending = PENDING.get();
        if (pending != null) {
            pending.caller.restore();
        }
    }

    /** Apply the pending GUI-entity state for a full flush; returns false if a flush is already running. */
    public static boolean beginFullFlush() {
        // A nested flush gets false here and must pass that value to its end call, which then does
        // nothing, so only the outermost flush restores state.
        if (FLUSH_DEPTH.get() != 0) {
            return false;
        }
        FLUSH_DEPTH.set(1);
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
        restoreTypedFlushState();
    }

    public static int activeBoundaryDepth() {
        return ACTIVE.get().size();
    }

    public static int pendingDepth() {
        return PENDING.get() == null ? 0 : 1;
    }

    /**
     * Drops the boundaries, the token and flush ownership without restoring any snapshot, so the
     * live render state is left as it is.
     */
    public static void abortAll() {
        ACTIVE.remove();
        PENDING.remove();
        FLUSH_DEPTH.remove();
    }

    private static void clearEmptyThreadLocals() {
        if (ACTIVE.get().isEmpty()) {
            ACTIVE.remove();
        }
    }

    private static final class Boundary {
        private final RenderStateSnapshot caller;
        private final RenderStateSnapshot prepared;

        private Boundary(RenderStateSnapshot caller, RenderStateSnapshot prepared) {
            this.caller = caller;
            this.prepared = prepared;
        }
    }

    private static final class Pending {
        private final RenderStateSnapshot caller;
        /**
         * Not final because each later end replaces it with its own prepared snapshot.
         */
        private RenderStateSnapshot prepared;

        private Pending(RenderStateSnapshot caller, RenderStateSnapshot prepared) {
            this.caller = caller;
            this.prepared = prepared;
        }
    }
}
