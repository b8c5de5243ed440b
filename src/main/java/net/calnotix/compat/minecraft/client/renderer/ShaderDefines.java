package net.calnotix.compat.minecraft.client.renderer;

// Compatibility replacement for the ShaderDefines carrier of newer pipelines; an empty set of defines.
public class ShaderDefines {
}
