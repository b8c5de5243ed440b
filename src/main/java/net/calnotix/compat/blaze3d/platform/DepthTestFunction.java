package net.calnotix.compat.blaze3d.platform;

// Compatibility replacement for the DepthTestFunction of newer pipelines.
public enum DepthTestFunction {
    LEQUAL_DEPTH_TEST
}
