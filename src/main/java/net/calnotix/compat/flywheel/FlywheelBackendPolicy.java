/*
 * Classifies Flywheel backend ids after trimming and lowercasing them with the root locale, so "
 * Flywheel:OFF " matches the off id. Only the off backend counts as allowed; instancing and
 * indirect are reported as native GL backends, and the vulkan id has its own check.
 */
package net.calnotix.compat.flywheel;

import java.util.Locale;

public final class FlywheelBackendPolicy {
    public static final String OFF_BACKEND_ID = "flywheel:off";
    public static final String INSTANCING_BACKEND_ID = "flywheel:instancing";
    public static final String INDIRECT_BACKEND_ID = "flywheel:indirect";
    public static final String RESERVED_VULKAN_BACKEND_ID = "calnotix:vulkan";

    public enum Mode {
        SAFE_FALLBACK,
        VULKAN_NATIVE
    }

    private FlywheelBackendPolicy() { }

    public static boolean isBackendAllowed(String backendId) {
        return OFF_BACKEND_ID.equals(normalize(backendId));
    }

    public static boolean isNativeGlBackend(String backendId) {
        String normalized = normalize(backendId);
        return INSTANCING_BACKEND_ID.equals(normalized) || INDIRECT_BACKEND_ID.equals(normalized);
    }

    public static boolean isReservedVulkanBackend(String backendId) {
        return RESERVED_VULKAN_BACKEND_ID.equals(normalize(backendId));
    }

    /**
     * A null id becomes the empty string, which equals none of the constants, so every check
     * returns false for null.
     */
    private static String normalize(String backendId) {
        return backendId == null ? "" : backendId.trim().toLowerCase(Locale.ROOT);
    }
}
