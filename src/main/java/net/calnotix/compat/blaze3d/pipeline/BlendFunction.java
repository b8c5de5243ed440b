package net.calnotix.compat.blaze3d.pipeline;

// Compatibility replacement for the BlendFunction of newer pipelines; only its type is checked.
public final class BlendFunction {
}
