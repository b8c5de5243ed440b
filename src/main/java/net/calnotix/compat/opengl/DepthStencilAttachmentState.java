/*
 * Converts a GlCompatState snapshot into a value object holding Vulkan depth and stencil settings.
 * from reads the depth test flag, write mask and compare function plus both stencil faces. Compare
 * functions and stencil operations pass through StencilTranslations, while masks and the reference
 * pass through unchanged. equals and hashCode cover all six fields, so two snapshots that
 * translate to the same state compare equal and hash alike.
 */
package net.calnotix.compat.opengl;

import java.util.Objects;

/** Immutable Vulkan depth/stencil state translated from one GL state snapshot. */
public final class DepthStencilAttachmentState {

    private final boolean depthTestEnable;
    private final boolean depthWriteEnable;
    private final int depthCompareOp;
    private final boolean stencilTestEnable;
    private final StencilFaceState front;
    private final StencilFaceState back;

    private DepthStencilAttachmentState(boolean depthTestEnable, boolean depthWriteEnable, int depthCompareOp,
                                        boolean stencilTestEnable, StencilFaceState front, StencilFaceState back) {
        this.depthTestEnable = depthTestEnable;
        this.depthWriteEnable = depthWriteEnable;
        this.depthCompareOp = depthCompareOp;
        this.stencilTestEnable = stencilTestEnable;
        this.front = front;
        this.back = back;
    }

    public static DepthStencilAttachmentState from(GlCompatState state) {
        return new DepthStencilAttachmentState(
                state.depthTestEnabled(),
                state.depthWriteMask(),
                StencilTranslations.compareOp(state.depthCompareFunction()),
                state.stencilTestEnabled(),
                StencilFaceState.from(state.frontStencil()),
                StencilFaceState.from(state.backStencil()));
    }

    public boolean depthTestEnable() {
        return depthTestEnable;
    }

    public boolean depthWriteEnable() {
        return depthWriteEnable;
    }

    public int depthCompareOp() {
        return depthCompareOp;
    }

    public boolean stencilTestEnable() {
        return stencilTestEnable;
    }

    public StencilFaceState front() {
        return front;
    }

    public StencilFaceState back() {
        return back;
    }

    /**
     * The private constructor is reached only through from, which always builds both faces, so
     * front and back are non-null here.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DepthStencilAttachmentState that)) return false;
        return depthTestEnable == that.depthTestEnable
                && depthWriteEnable == that.depthWriteEnable
                && depthCompareOp == that.depthCompareOp
                && stencilTestEnable == that.stencilTestEnable
                && front.equals(that.front)
                && back.equals(that.back);
    }

    @Override
    public int hashCode() {
        return Objects.hash(depthTestEnable, depthWriteEnable, depthCompareOp, stencilTestEnable, front, back);
    }

    /**
     * Record equality compares all seven ints, which lets the enclosing equals compare faces by
     * value.
     */
    public record StencilFaceState(int compareOp, int failOp, int passOp, int depthFailOp,
                                   int compareMask, int writeMask, int reference) {
        /**
         * The private factory means faces are built only by the outer from. All three stencil
         * operations share one translation, and the compare function uses the same translation as
         * the depth test.
         */
        private static StencilFaceState from(GlCompatState.StencilFaceState state) {
            return new StencilFaceState(
                    StencilTranslations.compareOp(state.compareFunction()),
                    StencilTranslations.stencilOp(state.failOperation()),
                    StencilTranslations.stencilOp(state.passOperation()),
                    StencilTranslations.stencilOp(state.depthFailOperation()),
                    state.compareMask(),
                    state.writeMask(),
                    state.reference());
        }
    }
}
