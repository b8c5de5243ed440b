/*
 * Captures the compatibility render state into an immutable value and later pushes it back into
 * the render system. capture(Profile) reads blend, depth, stencil, cull, polygon, color-mask,
 * logic-op, scissor and viewport values from the compat state object. It adds the shader color,
 * two shader textures, two light directions, the GUI pass flag and the topology, and assembles
 * them through State.Builder. restore() reapplies every field through VRenderSystem and
 * RenderSystem, while restore(StateRestorer) hands a copy to caller code instead.
 * DeferredDrawModel is a separate mutable tracker for one pending deferred draw category, driven
 * in begin, prepareForFlush, finishFlush order. It relies on State.equals to decide whether nested
 * begins and flushes agree.
 */
package net.calnotix.compat.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Objects;

import net.calnotix.compat.opengl.GlCompatState;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.util.MappedBuffer;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Immutable snapshot of the compatibility render state, shader color, shader textures, lights, GUI pass flag and
 * topology.
 */
public final class RenderStateSnapshot {
    /**
     * The only field. It is never reassigned or handed out directly, because state() returns a
     * separate instance.
     */
    private final State state;

    private RenderStateSnapshot(State state) {
        // Rebuilds the argument through toBuilder, so the snapshot holds its own State instance
        // that equals the argument but is not the same object. Nested records such as Color and
        // StencilFaceState are carried over by reference, and they have no setters.
        this.state = new State(state);
    }

    /**
     * Wraps an already built state in a snapshot.
     *
     * @param state state to copy into the snapshot
     * @return an immutable snapshot of the given state
     */
    public static RenderStateSnapshot capture(State state) {
        // A null state fails here with a NullPointerException naming "state", before any copy is
        // attempted.
        return new RenderStateSnapshot(Objects.requireNonNull(state, "state"));
    }

    /**
     * Captures the live state using the {@link Profile#GUI_ROOT} profile.
     *
     * @return an immutable typed snapshot of caller-owned render state
     */
    public static RenderStateSnapshot capture() {
        // Delegates, so the no-argument form performs the same live reads and null check as an
        // explicit profile.
        return capture(Profile.GUI_ROOT);
    }

    /**
     * Captures the typed compatibility fields and existing live state.
     *
     * @param profile render lifecycle that owns this snapshot
     * @return an immutable typed snapshot of caller-owned render state
     */
    public static RenderStateSnapshot capture(Profile profile) {
        // A null profile is rejected before any render state is read, so a failing call touches
        // nothing.
        Objects.requireNonNull(profile, "profile");
        // Most pipeline values come from this compat object. The polygon offset values are read
        // from VRenderSystem methods, the lights from its mapped buffers and the topology from its
        // static field.
        GlCompatState compat = VRenderSystem.getCompatState();
        // The array is read by index 0 to 3 as red, green, blue and alpha, so it must hold at
        // least four entries or the read throws ArrayIndexOutOfBoundsException.
        float[] color = RenderSystem.getShaderColor();
        // Every builder setter is called here, so none of the Builder defaults survives into a
        // live capture. The defaults only affect states built by hand through State.builder().
        State snapshot = State.builder()
                .blendEnabled(compat.blendEnabled())
                .blendFuncSeparate(compat.blendSrcRgb(), compat.blendDstRgb(),
                        compat.blendSrcAlpha(), compat.blendDstAlpha())
                .blendEquation(compat.blendEquationRgb(), compat.blendEquationAlpha())
                .depthTestEnabled(compat.depthTestEnabled())
                .depthWriteMask(compat.depthWriteMask())
                .depthCompareFunction(compat.depthCompareFunction())
                .stencilTestEnabled(compat.stencilTestEnabled())
                .frontStencil(toSnapshot(compat.frontStencil()))
                .backStencil(toSnapshot(compat.backStencil()))
                .cullEnabled(compat.cullEnabled())
                .cullFace(compat.cullFace())
                .frontFace(compat.frontFace())
                .polygonMode(compat.polygonMode())
                .polygonOffsetEnabled(compat.polygonOffsetEnabled())
                .polygonOffset(VRenderSystem.polygonOffsetSlope(), VRenderSystem.polygonOffsetConstant())
                .colorMask(compat.colorMaskRed(), compat.colorMaskGreen(),
                        compat.colorMaskBlue(), compat.colorMaskAlpha())
                .logicOpEnabled(compat.logicOpEnabled())
                .logicOpFunction(compat.logicOpFunction())
                .scissor(compat.scissorEnabled(), compat.scissorX(), compat.scissorY(),
                        compat.scissorWidth(), compat.scissorHeight())
                .viewport(compat.viewportX(), compat.viewportY(),
                        compat.viewportWidth(), compat.viewportHeight())
                .shaderColor(color[0], color[1], color[2], color[3])
                .shaderTexture(0, RenderSystem.getShaderTexture(0))
                .shaderTexture(1, RenderSystem.getShaderTexture(1))
                .lightDirections(toLight(VRenderSystem.lightDirection0), toLight(VRenderSystem.lightDirection1))
                .guiRenderPass(VRenderSystem.isGuiRenderPass())
                .topology(VRenderSystem.topology)
                .build();
        // The freshly built State is copied once more by the private constructor reached through
        // capture(State).
        return capture(snapshot);
    }

    /**
     * Converts the compat stencil record into this class's record field by field in the same
     * order. The snapshot therefore keeps no reference to the compat type.
     */
    private static StencilFaceState toSnapshot(GlCompatState.StencilFaceState state) {
        return new StencilFaceState(state.compareFunction(), state.reference(), state.compareMask(),
                state.writeMask(), state.failOperation(), state.depthFailOperation(), state.passOperation());
    }

    private static LightDirection toLight(MappedBuffer buffer) {
        // Reads three floats at positions 0, 4 and 8 as x, y and z. The values are copied into the
        // record, so later writes to the mapped buffer do not change the snapshot.
        return new LightDirection(buffer.getFloat(0), buffer.getFloat(4), buffer.getFloat(8));
    }

    /**
     * Returns a copy of the state owned by this snapshot.
     *
     * @return state copy for inspection and diagnostics
     */
    public State state() {
        // Each call returns a new instance. Callers may turn it into a builder and change it
        // without affecting this snapshot.
        return new State(state);
    }

    /**
     * Restores through an explicit restorer that receives a copy of the captured state.
     *
     * @param restorer lifecycle-specific restoration code
     */
    public void restore(StateRestorer restorer) {
        // A null restorer is rejected before the copy is made. The restorer receives the instance
        // from state(), never the held field.
        Objects.requireNonNull(restorer, "restorer").restore(state());
    }

    /**
     * Restores the captured GUI pass flag, shader color, textures, lights, blend, depth, stencil, cull, polygon,
     * color-mask, logic-op, topology, viewport and scissor values. This restores state only; it never resets the
     * dynamic vertex buffer or forces a draw.
     */
    public void restore() {
        // Reads the held instance without copying it, because nothing in this method writes to it.
        State value = state;
        VRenderSystem.setGuiRenderPass(value.guiRenderPass());
        VRenderSystem.setShaderColor(
                value.shaderColor().red(),
                value.shaderColor().green(),
                value.shaderColor().blue(),
                value.shaderColor().alpha());
        // Only texture slots 0 and 1 are restored, the same two slots the builder accepts and
        // capture reads.
        RenderSystem.setShaderTexture(0, value.shaderTexture0());
        RenderSystem.setShaderTexture(1, value.shaderTexture1());
        // Builds a new Vector3f from each record's components. The order light0 then light1
        // matches the lightDirections(first, second) call in capture.
        RenderSystem.setShaderLights(
                new Vector3f(value.light0().x(), value.light0().y(), value.light0().z()),
                new Vector3f(value.light1().x(), value.light1().y(), value.light1().z()));

        if (value.blendEnabled()) {
            VRenderSystem.enableBlend();
        } else {
            VRenderSystem.disableBlend();
        }
        // The four factors go back in source RGB, destination RGB, source alpha, destination alpha
        // order, the same order blendFuncSeparate used when the builder was filled.
        VRenderSystem.blendFuncSeparate(value.blendSrcRgb(), value.blendDstRgb(),
                value.blendSrcAlpha(), value.blendDstAlpha());
        VRenderSystem.blendOpSeparate(value.blendEquationRgb(), value.blendEquationAlpha());

        if (value.depthTestEnabled()) {
            VRenderSystem.enableDepthTest();
        } else {
            VRenderSystem.disableDepthTest();
        }
        VRenderSystem.depthMask(value.depthWriteMask());
        VRenderSystem.depthFunc(value.depthCompareFunction());
        // Front and back faces are restored separately with GL_FRONT and GL_BACK, so faces
        // captured with different stencil settings keep them. Both faces get their settings before
        // the stencil test is switched on or off.
        restoreStencil(value.frontStencil(), GL11.GL_FRONT);
        restoreStencil(value.backStencil(), GL11.GL_BACK);
        if (value.stencilTestEnabled()) {
            VRenderSystem.enableCapability(GL11.GL_STENCIL_TEST);
        } else {
            VRenderSystem.disableCapability(GL11.GL_STENCIL_TEST);
        }
        // The cull face and winding are set before culling is toggled. When culling turns on, it
        // already carries the captured face selection.
        VRenderSystem.setCullFace(value.cullFace());
        VRenderSystem.setFrontFace(value.frontFace());
        if (value.cullEnabled()) {
            VRenderSystem.enableCull();
        } else {
            VRenderSystem.disableCull();
        }
        // The polygon mode and offset values are applied before the offset toggle, so enabling it
        // uses the captured factor and units.
        VRenderSystem.setPolygonModeGL(value.polygonMode());
        VRenderSystem.polygonOffset(value.polygonOffsetFactor(), value.polygonOffsetUnits());
        if (value.polygonOffsetEnabled()) {
            VRenderSystem.enablePolygonOffset();
        } else {
            VRenderSystem.disablePolygonOffset();
        }
        VRenderSystem.colorMask(
                value.colorMaskRed(),
                value.colorMaskGreen(),
                value.colorMaskBlue(),
                value.colorMaskAlpha());
        // The logic op function is set before the logic op is enabled or disabled.
        VRenderSystem.logicOp(value.logicOpFunction());
        if (value.logicOpEnabled()) {
            VRenderSystem.enableColorLogicOp();
        } else {
            VRenderSystem.disableColorLogicOp();
        }
        // The captured topology int is passed back unchanged through restorePrimitiveTopology.
        VRenderSystem.restorePrimitiveTopology(value.topology());
        // The viewport and scissor box are applied even when scissor is disabled. A later enable
        // therefore uses the captured box rather than a stale one.
        VRenderSystem.setViewport(value.viewportX(), value.viewportY(),
                value.viewportWidth(), value.viewportHeight());
        VRenderSystem.setScissorBox(value.scissorX(), value.scissorY(),
                value.scissorWidth(), value.scissorHeight());
        if (value.scissorEnabled()) {
            VRenderSystem.enableScissor();
        } else {
            VRenderSystem.disableScissor();
        }
    }

    /**
     * Applies one face's stencil settings in three calls: comparison with reference and read mask,
     * then write mask, then the fail, depth-fail and pass operations. restore() passes
     * GL11.GL_FRONT or GL11.GL_BACK as face.
     */
    private static void restoreStencil(StencilFaceState state, int face) {
        VRenderSystem.stencilFuncSeparate(face, state.compareFunction(), state.reference(), state.compareMask());
        VRenderSystem.stencilMaskSeparate(face, state.writeMask());
        VRenderSystem.stencilOpSeparate(face, state.failOperation(), state.depthFailOperation(),
                state.passOperation());
    }

    /**
     * Render lifecycles that can own a captured snapshot.
     */
    public enum Profile {
        /**
         * capture() with no arguments uses GUI_ROOT.
         */
        GUI_ROOT,
        GUI_ITEM,
        TOOLTIP,
        GUI_ENTITY,
        CUSTOM_RENDERER
    }

    /**
     * Kinds of draws that can be retained instead of flushed immediately.
     */
    public enum DeferredKind {
        /**
         * begin compares the kind by identity. Starting an ENTITY while an ITEM is pending throws.
         */
        ITEM,
        ENTITY
    }

    /**
     * Error-checked model for one deferred draw category plus the number of begins represented by that pending draw.
     * Only one kind with one caller and prepared state can be pending at a time.
     */
    public static final class DeferredDrawModel {
        /**
         * Null means nothing is buffered. When set, it holds the kind, the caller and prepared
         * states, and the number of matching begins.
         */
        private Pending pending;
        /**
         * Null until the first begin, and null again after abortPending.
         */
        private State currentState;
        /**
         * Incremented on each successful begin and reset to 0 only by finishFlush with something
         * pending or by abortPending. In the shown methods it therefore always equals
         * pendingCount.
         */
        private int depth;
        /**
         * Only ever 0 or 1. It is a single flag shared by full and typed flushes, not a nesting
         * counter.
         */
        private int flushDepth;

        /**
         * Records nested caller state for the next deferred batch.
         *
         * @param kind deferred category entering state isolation
         * @param callerState state of the caller
         * @param preparedState isolated state expected when the batch is submitted
         * @throws IllegalStateException if a different kind, caller state or prepared state is already pending
         */
        public void begin(DeferredKind kind, State callerState, State preparedState) {
            // Null arguments throw NullPointerException before any field changes.
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(callerState, "callerState");
            Objects.requireNonNull(preparedState, "preparedState");
            // The first begin starts the count at 1.
            if (pending == null) {
                pending = new Pending(kind, callerState, preparedState, 1);
            } else if (pending.kind != kind || !pending.caller.equals(callerState)
                    || !pending.prepared.equals(preparedState)) {
                // Thrown before currentState and depth are touched, so a rejected begin leaves the
                // model exactly as it was.
                throw new IllegalStateException("different deferred draw state is already pending");
            } else {
                // The Pending record is replaced, not mutated. For example, three matching begins
                // give pendingCount 3 and depth 3, and a following begin with a different caller
                // throws.
                pending = new Pending(kind, callerState, preparedState, pending.count + 1);
            }
            // The caller state is recorded here, not the prepared one. Only prepareForFlush
            // switches currentState to the prepared state.
            currentState = callerState;
            depth++;
        }

        /**
         * Returns the state recorded by the latest begin, prepare or finish call.
         *
         * @return current state, or {@code null} when no state is associated yet
         */
        public State currentState() {
            // begin sets this to the caller state, prepareForFlush to the prepared state and
            // finishFlush back to the caller state. abortPending clears it to null.
            return currentState;
        }

        /**
         * Reports whether a deferred draw category is currently buffered.
         *
         * @return true when the next flush must submit a retained category
         */
        public boolean hasPending() {
            return pending != null;
        }

        /**
         * Returns the number of begins represented by the current deferred category.
         *
         * @return zero when nothing is pending
         */
        public int pendingCount() {
            return pending == null ? 0 : pending.count;
        }

        /**
         * Prepares the pending category for a flush.
         *
         * @param callerState state restored before the flush
         * @return the isolated state prepared for the retained draw, or {@code callerState} when nothing is pending
         * @throws IllegalStateException if the caller state differs from the one this model captured
         */
        public State prepareForFlush(State callerState) {
            // With nothing pending, the argument is returned unchanged and currentState is left as
            // it was, even when the argument is null.
            if (pending == null) {
                return callerState;
            }
            // Compares with equals on the stored caller. A null callerState while a draw is
            // pending therefore throws IllegalStateException rather than NullPointerException.
            if (!pending.caller.equals(callerState)) {
                throw new IllegalStateException("deferred draw caller state changed before flush");
            }
            // Example: after begin(ITEM, A, P), prepareForFlush(A) returns P and currentState
            // becomes P. prepareForFlush(B) with B not equal to A throws and leaves both
            // unchanged.
            currentState = pending.prepared;
            return pending.prepared;
        }

        /**
         * Retires the pending category after it has been drawn.
         *
         * @return the caller state for the retired category, or the current state when nothing is pending
         */
        public State finishFlush() {
            if (pending == null) {
                // With nothing pending, nothing changes and the current state is returned, which
                // may be null.
                return currentState;
            }
            // Continuing the example, finishFlush returns A, sets currentState to A and clears
            // pending and depth. It leaves the flush flag alone, so exitFlush is still separate.
            State caller = pending.caller;
            pending = null;
            currentState = caller;
            depth = 0;
            return caller;
        }

        /**
         * Records entry into a full-state flush.
         *
         * @return true when the caller is the outermost flush
         */
        public boolean enterFullFlush() {
            // Any active flush, full or typed, makes a second entry return false, because both
            // methods share flushDepth.
            if (flushDepth != 0) {
                return false;
            }
            // Nested entries are not counted. One exitFlush clears the flag however many entries
            // returned false.
            flushDepth = 1;
            return true;
        }

        /**
         * Records entry into a typed-pass flush.
         *
         * @return true when the caller is the outermost flush
         */
        public boolean enterTypedFlush() {
            // Uses the same flag as enterFullFlush, so a typed flush entered inside a full flush
            // returns false, and the reverse.
            if (flushDepth != 0) {
                return false;
            }
            flushDepth = 1;
            return true;
        }

        /**
         * Exits the current flush.
         *
         * @throws IllegalStateException if no flush was entered
         */
        public void exitFlush() {
            // Throws only when no entry has set the flag.
            if (flushDepth == 0) {
                throw new IllegalStateException("deferred flush underflow");
            }
            flushDepth = 0;
        }

        /**
         * Discards the pending draw, current state and flush tracking.
         */
        public void abortPending() {
            // Unlike finishFlush, this also clears the flush flag and sets currentState to null.
            // It returns no caller state.
            pending = null;
            currentState = null;
            depth = 0;
            flushDepth = 0;
        }

        /**
         * Returns the number of deferred begins since the last finished flush.
         *
         * @return pending nested state depth
         */
        public int depth() {
            return depth;
        }

        /**
         * Immutable, so begin records a new count by building a replacement instance.
         */
        private record Pending(DeferredKind kind, State caller, State prepared, int count) {
        }
    }

    /**
     * Receives a copy of the captured state to apply it.
     */
    public interface StateRestorer {
        /**
         * Restores compatibility state from the given state.
         *
         * @param state state to apply for the active lifecycle
         */
        void restore(State state);
    }

    /**
     * Complete compatibility-state view.
     */
    public static final class State {
        /**
         * Every field is final and there are no setters; changed states come from toBuilder(). The
         * reference fields, the stencil faces, shaderColor and both lights, are never null,
         * because the Builder starts them non-null and its setters reject or replace null.
         */
        private final boolean blendEnabled;
        private final int blendSrcRgb;
        private final int blendDstRgb;
        private final int blendSrcAlpha;
        private final int blendDstAlpha;
        private final int blendEquationRgb;
        private final int blendEquationAlpha;
        private final boolean depthTestEnabled;
        private final boolean depthWriteMask;
        private final int depthCompareFunction;
        private final boolean stencilTestEnabled;
        private final StencilFaceState frontStencil;
        private final StencilFaceState backStencil;
        private final boolean cullEnabled;
        private final int cullFace;
        private final int frontFace;
        private final int polygonMode;
        private final boolean polygonOffsetEnabled;
        /**
         * The polygon offset factor and units are compared with Float.compare in equals.
         */
        private final float polygonOffsetFactor;
        private final float polygonOffsetUnits;
        private final boolean colorMaskRed;
        private final boolean colorMaskGreen;
        private final boolean colorMaskBlue;
        private final boolean colorMaskAlpha;
        private final boolean logicOpEnabled;
        private final int logicOpFunction;
        private final boolean scissorEnabled;
        private final int scissorX;
        private final int scissorY;
        private final int scissorWidth;
        private final int scissorHeight;
        private final int viewportX;
        private final int viewportY;
        private final int viewportWidth;
        private final int viewportHeight;
        private final Color shaderColor;
        private final int shaderTexture0;
        private final int shaderTexture1;
        private final LightDirection light0;
        private final LightDirection light1;
        private final boolean guiRenderPass;
        private final int topology;

        /**
         * Copies every builder field one to one. Later changes to the same builder do not affect a
         * State it already built.
         */
        private State(Builder builder) {
            blendEnabled = builder.blendEnabled; blendSrcRgb = builder.blendSrcRgb;
            blendDstRgb = builder.blendDstRgb; blendSrcAlpha = builder.blendSrcAlpha;
            blendDstAlpha = builder.blendDstAlpha; blendEquationRgb = builder.blendEquationRgb;
            blendEquationAlpha = builder.blendEquationAlpha; depthTestEnabled = builder.depthTestEnabled;
            depthWriteMask = builder.depthWriteMask; depthCompareFunction = builder.depthCompareFunction;
            stencilTestEnabled = builder.stencilTestEnabled; frontStencil = builder.frontStencil;
            backStencil = builder.backStencil; cullEnabled = builder.cullEnabled; cullFace = builder.cullFace;
            frontFace = builder.frontFace; polygonMode = builder.polygonMode;
            polygonOffsetEnabled = builder.polygonOffsetEnabled;
            polygonOffsetFactor = builder.polygonOffsetFactor;
            polygonOffsetUnits = builder.polygonOffsetUnits; colorMaskRed = builder.colorMaskRed;
            colorMaskGreen = builder.colorMaskGreen; colorMaskBlue = builder.colorMaskBlue;
            colorMaskAlpha = builder.colorMaskAlpha; logicOpEnabled = builder.logicOpEnabled;
            logicOpFunction = builder.logicOpFunction; scissorEnabled = builder.scissorEnabled;
            scissorX = builder.scissorX; scissorY = builder.scissorY;
            scissorWidth = builder.scissorWidth; scissorHeight = builder.scissorHeight;
            viewportX = builder.viewportX; viewportY = builder.viewportY;
            viewportWidth = builder.viewportWidth; viewportHeight = builder.viewportHeight;
            shaderColor = builder.shaderColor; shaderTexture0 = builder.shaderTexture0;
            shaderTexture1 = builder.shaderTexture1; light0 = builder.light0; light1 = builder.light1;
            guiRenderPass = builder.guiRenderPass; topology = builder.topology;
        }

        private State(State value) {
            // Copies go through the builder. A new field must be added to State(Builder),
            // Builder(State), equals, hashCode and differences; otherwise a copy resets it to the
            // builder default or equal states compare wrongly.
            this(value.toBuilder());
        }

        public static Builder builder() {
            return new Builder();
        }

        public Builder toBuilder() {
            // The builder starts with all fields of this state. For example,
            // toBuilder().cullEnabled(false).build() yields a state that differs only in culling.
            return new Builder(this);
        }

        public boolean blendEnabled() { return blendEnabled; }
        public int blendSrcRgb() { return blendSrcRgb; }
        public int blendDstRgb() { return blendDstRgb; }
        public int blendSrcAlpha() { return blendSrcAlpha; }
        public int blendDstAlpha() { return blendDstAlpha; }
        public int blendEquationRgb() { return blendEquationRgb; }
        public int blendEquationAlpha() { return blendEquationAlpha; }
        public boolean depthTestEnabled() { return depthTestEnabled; }
        public boolean depthWriteMask() { return depthWriteMask; }
        public int depthCompareFunction() { return depthCompareFunction; }
        public boolean stencilTestEnabled() { return stencilTestEnabled; }
        public StencilFaceState frontStencil() { return frontStencil; }
        public StencilFaceState backStencil() { return backStencil; }
        public boolean cullEnabled() { return cullEnabled; }
        public int cullFace() { return cullFace; }
        public int frontFace() { return frontFace; }
        public int polygonMode() { return polygonMode; }
        public boolean polygonOffsetEnabled() { return polygonOffsetEnabled; }
        public float polygonOffsetFactor() { return polygonOffsetFactor; }
        public float polygonOffsetUnits() { return polygonOffsetUnits; }
        public boolean colorMaskRed() { return colorMaskRed; }
        public boolean colorMaskGreen() { return colorMaskGreen; }
        public boolean colorMaskBlue() { return colorMaskBlue; }
        public boolean colorMaskAlpha() { return colorMaskAlpha; }
        public boolean logicOpEnabled() { return logicOpEnabled; }
        public int logicOpFunction() { return logicOpFunction; }
        public boolean scissorEnabled() { return scissorEnabled; }
        public int scissorX() { return scissorX; }
        public int scissorY() { return scissorY; }
        public int scissorWidth() { return scissorWidth; }
        public int scissorHeight() { return scissorHeight; }
        public int viewportX() { return viewportX; }
        public int viewportY() { return viewportY; }
        public int viewportWidth() { return viewportWidth; }
        public int viewportHeight() { return viewportHeight; }
        public Color shaderColor() { return shaderColor; }
        public int shaderTexture0() { return shaderTexture0; }
        public int shaderTexture1() { return shaderTexture1; }
        public LightDirection light0() { return light0; }
        public LightDirection light1() { return light1; }
        public boolean guiRenderPass() { return guiRenderPass; }
        public int topology() { return topology; }

        /**
         * Names every field that differs between two complete states for failure diagnostics.
         *
         * @param other state to compare against
         * @return semicolon-separated field differences, or an empty string when equivalent
         */
        public String differences(State other) {
            // A null other throws NullPointerException at the first field access. Each primitive
            // is boxed for the generic comparison below.
            StringBuilder differences = new StringBuilder();
            // Boxed floats compare with Float.equals, which agrees with the Float.compare test in
            // equals. An empty result therefore matches equals returning true.
            addDifference(differences, "blendEnabled", blendEnabled, other.blendEnabled);
            addDifference(differences, "blendSrcRgb", blendSrcRgb, other.blendSrcRgb);
            addDifference(differences, "blendDstRgb", blendDstRgb, other.blendDstRgb);
            addDifference(differences, "blendSrcAlpha", blendSrcAlpha, other.blendSrcAlpha);
            addDifference(differences, "blendDstAlpha", blendDstAlpha, other.blendDstAlpha);
            addDifference(differences, "blendEquationRgb", blendEquationRgb, other.blendEquationRgb);
            addDifference(differences, "blendEquationAlpha", blendEquationAlpha, other.blendEquationAlpha);
            addDifference(differences, "depthTestEnabled", depthTestEnabled, other.depthTestEnabled);
            addDifference(differences, "depthWriteMask", depthWriteMask, other.depthWriteMask);
            addDifference(differences, "depthCompareFunction", depthCompareFunction, other.depthCompareFunction);
            addDifference(differences, "stencilTestEnabled", stencilTestEnabled, other.stencilTestEnabled);
            addDifference(differences, "frontStencil", frontStencil, other.frontStencil);
            addDifference(differences, "backStencil", backStencil, other.backStencil);
            addDifference(differences, "cullEnabled", cullEnabled, other.cullEnabled);
            addDifference(differences, "cullFace", cullFace, other.cullFace);
            addDifference(differences, "frontFace", frontFace, other.frontFace);
            addDifference(differences, "polygonMode", polygonMode, other.polygonMode);
            addDifference(differences, "polygonOffsetEnabled", polygonOffsetEnabled, other.polygonOffsetEnabled);
            addDifference(differences, "polygonOffsetFactor", polygonOffsetFactor, other.polygonOffsetFactor);
            addDifference(differences, "polygonOffsetUnits", polygonOffsetUnits, other.polygonOffsetUnits);
            addDifference(differences, "colorMaskRed", colorMaskRed, other.colorMaskRed);
            addDifference(differences, "colorMaskGreen", colorMaskGreen, other.colorMaskGreen);
            addDifference(differences, "colorMaskBlue", colorMaskBlue, other.colorMaskBlue);
            addDifference(differences, "colorMaskAlpha", colorMaskAlpha, other.colorMaskAlpha);
            addDifference(differences, "logicOpEnabled", logicOpEnabled, other.logicOpEnabled);
            addDifference(differences, "logicOpFunction", logicOpFunction, other.logicOpFunction);
            addDifference(differences, "scissorEnabled", scissorEnabled, other.scissorEnabled);
            // The four scissor ints are joined as "x,y,width,height" into one entry, for example
            // "scissorBox expected=0,0,854,480 actual=0,0,427,240". The enable flag is reported
            // separately above.
            addDifference(differences, "scissorBox", scissorX + "," + scissorY + "," + scissorWidth + "," + scissorHeight,
                    other.scissorX + "," + other.scissorY + "," + other.scissorWidth + "," + other.scissorHeight);
            addDifference(differences, "viewport", viewportX + "," + viewportY + "," + viewportWidth + "," + viewportHeight,
                    other.viewportX + "," + other.viewportY + "," + other.viewportWidth + "," + other.viewportHeight);
            // Records print with their own toString, such as Color[red=1.0, green=1.0, blue=1.0,
            // alpha=1.0].
            addDifference(differences, "shaderColor", shaderColor, other.shaderColor);
            addDifference(differences, "shaderTexture0", shaderTexture0, other.shaderTexture0);
            addDifference(differences, "shaderTexture1", shaderTexture1, other.shaderTexture1);
            addDifference(differences, "light0", light0, other.light0);
            addDifference(differences, "light1", light1, other.light1);
            addDifference(differences, "guiRenderPass", guiRenderPass, other.guiRenderPass);
            addDifference(differences, "topology", topology, other.topology);
            return differences.toString();
        }

        /**
         * A semicolon separates entries and none comes before the first. For example, two
         * differences give "cullEnabled expected=true actual=false;topology expected=4 actual=1".
         */
        private static void addDifference(StringBuilder result, String field, Object expected, Object actual) {
            if (!Objects.equals(expected, actual)) {
                if (result.length() != 0) {
                    result.append(';');
                }
                result.append(field).append(" expected=").append(expected).append(" actual=").append(actual);
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // The pattern match returns false for null and for other types. State is final, so no
            // subclass can break symmetry.
            if (!(obj instanceof State other)) {
                return false;
            }
            // Floats use Float.compare, so NaN equals NaN while 0.0 and -0.0 differ. This matches
            // how boxed Float hashes in hashCode.
            return blendEnabled == other.blendEnabled
                    && blendSrcRgb == other.blendSrcRgb
                    && blendDstRgb == other.blendDstRgb
                    && blendSrcAlpha == other.blendSrcAlpha
                    && blendDstAlpha == other.blendDstAlpha
                    && blendEquationRgb == other.blendEquationRgb
                    && blendEquationAlpha == other.blendEquationAlpha
                    && depthTestEnabled == other.depthTestEnabled
                    && depthWriteMask == other.depthWriteMask
                    && depthCompareFunction == other.depthCompareFunction
                    && stencilTestEnabled == other.stencilTestEnabled
                    && Objects.equals(frontStencil, other.frontStencil)
                    && Objects.equals(backStencil, other.backStencil)
                    && cullEnabled == other.cullEnabled
                    && cullFace == other.cullFace
                    && frontFace == other.frontFace
                    && polygonMode == other.polygonMode
                    && polygonOffsetEnabled == other.polygonOffsetEnabled
                    && Float.compare(polygonOffsetFactor, other.polygonOffsetFactor) == 0
                    && Float.compare(polygonOffsetUnits, other.polygonOffsetUnits) == 0
                    && colorMaskRed == other.colorMaskRed
                    && colorMaskGreen == other.colorMaskGreen
                    && colorMaskBlue == other.colorMaskBlue
                    && colorMaskAlpha == other.colorMaskAlpha
                    && logicOpEnabled == other.logicOpEnabled
                    && logicOpFunction == other.logicOpFunction
                    && scissorEnabled == other.scissorEnabled
                    && scissorX == other.scissorX
                    && scissorY == other.scissorY
                    && scissorWidth == other.scissorWidth
                    && scissorHeight == other.scissorHeight
                    && viewportX == other.viewportX && viewportY == other.viewportY
                    && viewportWidth == other.viewportWidth && viewportHeight == other.viewportHeight
                    && Objects.equals(shaderColor, other.shaderColor)
                    && shaderTexture0 == other.shaderTexture0 && shaderTexture1 == other.shaderTexture1
                    && Objects.equals(light0, other.light0) && Objects.equals(light1, other.light1)
                    && guiRenderPass == other.guiRenderPass && topology == other.topology;
        }

        @Override
        public int hashCode() {
            // Covers the same fields as equals, so equal states always produce equal hashes.
            return Objects.hash(blendEnabled, blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha,
                    blendEquationRgb, blendEquationAlpha, depthTestEnabled, depthWriteMask,
                    depthCompareFunction, stencilTestEnabled, frontStencil, backStencil, cullEnabled, cullFace,
                    frontFace, polygonMode, polygonOffsetEnabled, polygonOffsetFactor, polygonOffsetUnits,
                    colorMaskRed, colorMaskGreen, colorMaskBlue, colorMaskAlpha, logicOpEnabled, logicOpFunction,
                    scissorEnabled, scissorX, scissorY, scissorWidth, scissorHeight, viewportX, viewportY,
                    viewportWidth, viewportHeight, shaderColor, shaderTexture0, shaderTexture1, light0, light1,
                    guiRenderPass, topology);
        }

        public static final class Builder {
            /**
             * Blend, depth test, depth write, culling and all four color channels default to true.
             * The remaining flags default to false and the ints and floats to 0.
             */
            private boolean blendEnabled = true;
            private int blendSrcRgb;
            private int blendDstRgb;
            private int blendSrcAlpha;
            private int blendDstAlpha;
            private int blendEquationRgb;
            private int blendEquationAlpha;
            private boolean depthTestEnabled = true;
            private boolean depthWriteMask = true;
            private int depthCompareFunction;
            private boolean stencilTestEnabled;
            /**
             * An all-zero stencil face. The back face below shares this same instance, which is
             * harmless because the record cannot be changed; replacing the front face later leaves
             * the back face as it was.
             */
            private StencilFaceState frontStencil = new StencilFaceState(0, 0, 0, 0, 0, 0, 0);
            private StencilFaceState backStencil = frontStencil;
            private boolean cullEnabled = true;
            private int cullFace;
            private int frontFace;
            private int polygonMode;
            private boolean polygonOffsetEnabled;
            private float polygonOffsetFactor;
            private float polygonOffsetUnits;
            private boolean colorMaskRed = true;
            private boolean colorMaskGreen = true;
            private boolean colorMaskBlue = true;
            private boolean colorMaskAlpha = true;
            private boolean logicOpEnabled;
            private int logicOpFunction;
            private boolean scissorEnabled;
            private int scissorX;
            private int scissorY;
            private int scissorWidth;
            private int scissorHeight;
            private int viewportX;
            private int viewportY;
            private int viewportWidth;
            private int viewportHeight;
            /**
             * Defaults to opaque white.
             */
            private Color shaderColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);
            private int shaderTexture0;
            private int shaderTexture1;
            /**
             * Both lights default to zero vectors.
             */
            private LightDirection light0 = new LightDirection(0.0f, 0.0f, 0.0f);
            private LightDirection light1 = new LightDirection(0.0f, 0.0f, 0.0f);
            private boolean guiRenderPass;
            private int topology;

            /**
             * Reached only through State.builder().
             */
            private Builder() {
            }

            /**
             * Copies every field from the given state; the nested records are shared by reference.
             */
            private Builder(State value) {
                blendEnabled = value.blendEnabled; blendSrcRgb = value.blendSrcRgb;
                blendDstRgb = value.blendDstRgb; blendSrcAlpha = value.blendSrcAlpha;
                blendDstAlpha = value.blendDstAlpha; blendEquationRgb = value.blendEquationRgb;
                blendEquationAlpha = value.blendEquationAlpha; depthTestEnabled = value.depthTestEnabled;
                depthWriteMask = value.depthWriteMask; depthCompareFunction = value.depthCompareFunction;
                stencilTestEnabled = value.stencilTestEnabled; frontStencil = value.frontStencil;
                backStencil = value.backStencil; cullEnabled = value.cullEnabled; cullFace = value.cullFace;
                frontFace = value.frontFace; polygonMode = value.polygonMode;
                polygonOffsetEnabled = value.polygonOffsetEnabled;
                polygonOffsetFactor = value.polygonOffsetFactor;
                polygonOffsetUnits = value.polygonOffsetUnits; colorMaskRed = value.colorMaskRed;
                colorMaskGreen = value.colorMaskGreen; colorMaskBlue = value.colorMaskBlue;
                colorMaskAlpha = value.colorMaskAlpha; logicOpEnabled = value.logicOpEnabled;
                logicOpFunction = value.logicOpFunction; scissorEnabled = value.scissorEnabled;
                scissorX = value.scissorX; scissorY = value.scissorY; scissorWidth = value.scissorWidth;
                scissorHeight = value.scissorHeight; viewportX = value.viewportX; viewportY = value.viewportY;
                viewportWidth = value.viewportWidth; viewportHeight = value.viewportHeight;
                shaderColor = value.shaderColor; shaderTexture0 = value.shaderTexture0;
                shaderTexture1 = value.shaderTexture1; light0 = value.light0; light1 = value.light1;
                guiRenderPass = value.guiRenderPass; topology = value.topology;
            }

            public Builder blendEnabled(boolean value) { blendEnabled = value; return this; }
            public Builder blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
                blendSrcRgb = srcRgb; blendDstRgb = dstRgb; blendSrcAlpha = srcAlpha; blendDstAlpha = dstAlpha;
                return this;
            }
            public Builder blendEquation(int rgb, int alpha) { blendEquationRgb = rgb; blendEquationAlpha = alpha; return this; }
            public Builder depthTestEnabled(boolean value) { depthTestEnabled = value; return this; }
            public Builder depthWriteMask(boolean value) { depthWriteMask = value; return this; }
            public Builder depthCompareFunction(int value) { depthCompareFunction = value; return this; }
            public Builder stencilTestEnabled(boolean value) { stencilTestEnabled = value; return this; }
            /**
             * Rejects null with NullPointerException, which keeps the State's stencil fields
             * non-null.
             */
            public Builder frontStencil(StencilFaceState value) { frontStencil = Objects.requireNonNull(value); return this; }
            public Builder backStencil(StencilFaceState value) { backStencil = Objects.requireNonNull(value); return this; }
            public Builder cullEnabled(boolean value) { cullEnabled = value; return this; }
            public Builder cullFace(int value) { cullFace = value; return this; }
            public Builder frontFace(int value) { frontFace = value; return this; }
            public Builder polygonMode(int value) { polygonMode = value; return this; }
            public Builder polygonOffsetEnabled(boolean value) { polygonOffsetEnabled = value; return this; }
            public Builder polygonOffset(float factor, float units) {
                polygonOffsetFactor = factor; polygonOffsetUnits = units; return this;
            }
            public Builder colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
                colorMaskRed = red; colorMaskGreen = green; colorMaskBlue = blue; colorMaskAlpha = alpha; return this;
            }
            public Builder logicOpEnabled(boolean value) { logicOpEnabled = value; return this; }
            public Builder logicOpFunction(int value) { logicOpFunction = value; return this; }
            public Builder scissor(boolean enabled, int x, int y, int width, int height) {
                scissorEnabled = enabled; scissorX = x; scissorY = y; scissorWidth = width; scissorHeight = height;
                return this;
            }
            public Builder viewport(int x, int y, int width, int height) {
                viewportX = x; viewportY = y; viewportWidth = width; viewportHeight = height; return this;
            }
            /**
             * Each call stores a new Color record.
             */
            public Builder shaderColor(float red, float green, float blue, float alpha) {
                shaderColor = new Color(red, green, blue, alpha); return this;
            }
            /**
             * Only slots 0 and 1 are accepted. For example, slot 2 throws IllegalArgumentException
             * and leaves the builder unchanged.
             */
            public Builder shaderTexture(int slot, int value) {
                if (slot == 0) {
                    shaderTexture0 = value;
                } else if (slot == 1) {
                    shaderTexture1 = value;
                } else {
                    throw new IllegalArgumentException("only shader texture slots 0 and 1 are owned");
                }
                return this;
            }
            public Builder lightDirections(LightDirection first, LightDirection second) {
                // The first light is assigned before the second is checked. A null second argument
                // therefore throws after light0 has already been replaced.
                light0 = Objects.requireNonNull(first); light1 = Objects.requireNonNull(second); return this;
            }
            public Builder guiRenderPass(boolean value) { guiRenderPass = value; return this; }
            public Builder topology(int value) { topology = value; return this; }
            /**
             * Each call creates an independent State, so one builder can produce several states as
             * it is changed.
             */
            public State build() { return new State(this); }
        }
    }

    /**
     * Immutable stencil face state tracked separately for OpenGL front and back faces.
     *
     * @param compareFunction OpenGL stencil comparison function
     * @param reference stencil reference value
     * @param compareMask mask applied when reading stencil
     * @param writeMask mask applied when writing stencil
     * @param failOperation operation used when the stencil test fails
     * @param depthFailOperation operation used when the depth test fails
     * @param passOperation operation used when both tests pass
     */
    public record StencilFaceState(
            int compareFunction,
            int reference,
            int compareMask,
            int writeMask,
            int failOperation,
            int depthFailOperation,
            int passOperation) {
    }

    /**
     * Immutable RGBA shader color.
     *
     * @param red red component
     * @param green green component
     * @param blue blue component
     * @param alpha alpha component
     */
    public record Color(float red, float green, float blue, float alpha) {
    }

    /**
     * Immutable light direction.
     *
     * @param x X vector component
     * @param y Y vector component
     * @param z Z vector component
     */
    public record LightDirection(float x, float y, float z) {
    }
}
