package net.calnotix.compat.opengl;

/// Native callback body for one GL provider contract.
@FunctionalInterface
interface GlFunctionHandler {
    /// `result` is the libffi closure return slot; values are written to it
    /// through the `GlNativeCall` return helpers.
    void invoke(GlProviderCallContext context, long args, long result);
}
