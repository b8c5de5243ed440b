package net.calnotix.compat.opengl;

/** Status values for OpenGL compatibility contracts. */
public enum GlContractStatus {
    /**
     * Reordering these constants changes their ordinal values and compareTo order.
     */
    EXACT,
    VULKAN_TRANSLATED,
    EMULATED,
    APPROXIMATE,
    UNSUPPORTED,
    FALSE_SEMANTICS
}
