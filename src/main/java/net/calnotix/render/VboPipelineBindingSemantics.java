/*
 * Answers true only when an explicit pipeline is given and is the same object the renderer has
 * bound.
 */
package net.calnotix.render;

public final class VboPipelineBindingSemantics {
    private VboPipelineBindingSemantics() {}

    public static boolean isExplicitBindingCurrent(Object explicitPipeline, Object rendererBoundPipeline) {
        return explicitPipeline != null && explicitPipeline == rendererBoundPipeline;
    }
}
