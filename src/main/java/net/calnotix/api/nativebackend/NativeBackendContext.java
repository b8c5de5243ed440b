package net.calnotix.api.nativebackend;

import net.calnotix.api.advanced.AdvancedVulkanAccess;

/**
 * Passed to a backend's lifecycle when it initializes.
 *
 * @param apiVersion installed native backend contract version
 * @param advancedVulkan read-only device information
 * @param platform host OS: "windows", "linux", "macos" or "unknown"
 * @param architecture host architecture, e.g. "x86_64" or "arm64"
 */
public record NativeBackendContext(NativeBackendApiVersion apiVersion, AdvancedVulkanAccess advancedVulkan,
    String platform, String architecture) {
}
