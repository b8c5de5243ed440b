package net.calnotix.internal.device;

import java.util.Set;

/**
 * What physical-device discovery found: the device extensions and the feature flags that the
 * optional capabilities depend on. The extension set is copied.
 */
public record DeviceCapabilityFacts(
        Set<String> deviceExtensions,
        boolean bufferDeviceAddress,
        boolean accelerationStructure,
        boolean rayQuery,
        boolean rayTracingPipeline,
        boolean discoveryAvailable) {

    public DeviceCapabilityFacts {
        deviceExtensions = Set.copyOf(deviceExtensions);
    }

    /**
     * Facts from a completed discovery.
     */
    public DeviceCapabilityFacts(Set<String> deviceExtensions, boolean bufferDeviceAddress,
                                 boolean accelerationStructure, boolean rayQuery, boolean rayTracingPipeline) {
        this(deviceExtensions, bufferDeviceAddress, accelerationStructure, rayQuery, rayTracingPipeline, true);
    }

    /**
     * Facts when discovery could not run (compatibility mode): nothing is known to be supported.
     */
    public static DeviceCapabilityFacts unknown() {
        return new DeviceCapabilityFacts(Set.of(), false, false, false, false, false);
    }
}
