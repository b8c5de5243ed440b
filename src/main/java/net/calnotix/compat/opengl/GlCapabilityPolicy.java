/*
 * Keeps two volatile process-wide flags about a semantic GL provider, next to a constant stating
 * native OpenGL is unavailable. The mark methods keep installed implying available. Installing
 * also sets available, marking unavailable also clears installed, and marking uninstalled leaves
 * available unchanged.
 */
package net.calnotix.compat.opengl;

/**
 * Process-wide capability metadata. Native OpenGL is never reported as available.
 */
public final class GlCapabilityPolicy {
    private static final boolean NATIVE_OPENGL_AVAILABLE = false;
    /**
     * Starts true, so the provider counts as available before any mark call; installed starts
     * false.
     */
    private static volatile boolean semanticProviderAvailable = true;
    private static volatile boolean semanticProviderInstalled;

    private GlCapabilityPolicy() {
    }

    public static boolean nativeOpenGlAvailable() {
        return NATIVE_OPENGL_AVAILABLE;
    }

    public static boolean semanticGlProviderAvailable() {
        return semanticProviderAvailable;
    }

    public static boolean semanticGlProviderInstalled() {
        return semanticProviderInstalled;
    }

    public static void markProviderInstalled() {
        semanticProviderAvailable = true;
        semanticProviderInstalled = true;
    }

    public static void markProviderAvailable() {
        semanticProviderAvailable = true;
    }

    public static void markProviderUninstalled() {
        semanticProviderInstalled = false;
    }

    public static void markProviderUnavailable() {
        semanticProviderAvailable = false;
        semanticProviderInstalled = false;
    }
}
