package net.calnotix.internal.device;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.calnotix.api.device.DeviceCapability;

/**
 * Resolves requested capabilities against discovered facts along the Vulkan dependency chain:
 * acceleration structures need buffer device addresses plus VK_KHR_acceleration_structure and
 * VK_KHR_deferred_host_operations, and ray query and ray-tracing pipelines each need their own
 * extension plus acceleration structures. A supported request enables its dependencies too.
 */
public final class DeviceRequirementPlan {
    static final String ACCELERATION_STRUCTURE_EXTENSION = "VK_KHR_acceleration_structure";
    static final String DEFERRED_HOST_OPERATIONS_EXTENSION = "VK_KHR_deferred_host_operations";
    static final String RAY_QUERY_EXTENSION = "VK_KHR_ray_query";
    static final String RAY_TRACING_PIPELINE_EXTENSION = "VK_KHR_ray_tracing_pipeline";

    private static final DeviceRequirementPlan EMPTY =
            new DeviceRequirementPlan(new EnumMap<>(DeviceCapability.class), EnumSet.noneOf(DeviceCapability.class));

    /** Null for a supported capability, otherwise the reason it is not. */
    private final Map<DeviceCapability, String> unsupportedReasons;
    private final EnumSet<DeviceCapability> enabled;

    private DeviceRequirementPlan(Map<DeviceCapability, String> unsupportedReasons, EnumSet<DeviceCapability> enabled) {
        this.unsupportedReasons = unsupportedReasons;
        this.enabled = enabled;
    }

    /** The plan before resolution: nothing supported, nothing enabled. */
    public static DeviceRequirementPlan empty() {
        return EMPTY;
    }

    public static DeviceRequirementPlan resolve(EnumSet<DeviceCapability> requested, DeviceCapabilityFacts facts) {
        Map<DeviceCapability, String> reasons = new EnumMap<>(DeviceCapability.class);
        // Enum order is dependency order, so each capability's dependencies are resolved first.
        for (DeviceCapability capability : DeviceCapability.values()) {
            reasons.put(capability, unsupportedReason(capability, facts, reasons));
        }
        EnumSet<DeviceCapability> enabled = EnumSet.noneOf(DeviceCapability.class);
        for (DeviceCapability capability : requested) {
            if (reasons.get(capability) == null) {
                enabled.add(capability);
                enabled.addAll(dependencies(capability));
            }
        }
        return new DeviceRequirementPlan(reasons, enabled);
    }

    /** Whether the physical device supports the capability and its whole dependency chain. */
    public boolean physicallySupported(DeviceCapability capability) {
        return unsupportedReasons.containsKey(capability) && unsupportedReasons.get(capability) == null;
    }

    /** Whether the capability is enabled on the logical device: requested, or needed by a request. */
    public boolean enables(DeviceCapability capability) {
        return enabled.contains(capability);
    }

    /** Why the capability is unsupported or unknown; a short note when it is supported. */
    public String diagnostic(DeviceCapability capability) {
        if (!unsupportedReasons.containsKey(capability)) return "Physical-device capabilities have not been discovered";
        String reason = unsupportedReasons.get(capability);
        return reason == null ? "Supported by the physical device" : reason;
    }

    /** Device extensions the logical device must enable for the enabled capabilities. */
    public Set<String> deviceExtensions() {
        Set<String> extensions = new LinkedHashSet<>();
        if (enabled.contains(DeviceCapability.ACCELERATION_STRUCTURE)) {
            extensions.add(ACCELERATION_STRUCTURE_EXTENSION);
            extensions.add(DEFERRED_HOST_OPERATIONS_EXTENSION);
        }
        if (enabled.contains(DeviceCapability.RAY_QUERY)) extensions.add(RAY_QUERY_EXTENSION);
        if (enabled.contains(DeviceCapability.RAY_TRACING_PIPELINE)) extensions.add(RAY_TRACING_PIPELINE_EXTENSION);
        return Set.copyOf(extensions);
    }

    private static Set<DeviceCapability> dependencies(DeviceCapability capability) {
        return switch (capability) {
            case BUFFER_DEVICE_ADDRESS -> EnumSet.noneOf(DeviceCapability.class);
            case ACCELERATION_STRUCTURE -> EnumSet.of(DeviceCapability.BUFFER_DEVICE_ADDRESS);
            case RAY_QUERY, RAY_TRACING_PIPELINE ->
                    EnumSet.of(DeviceCapability.BUFFER_DEVICE_ADDRESS, DeviceCapability.ACCELERATION_STRUCTURE);
        };
    }

    private static String unsupportedReason(DeviceCapability capability, DeviceCapabilityFacts facts,
                                            Map<DeviceCapability, String> resolved) {
        if (!facts.discoveryAvailable()) return "Capability discovery was unavailable; support is unknown";
        Set<String> extensions = facts.deviceExtensions();
        return switch (capability) {
            case BUFFER_DEVICE_ADDRESS -> facts.bufferDeviceAddress() ? null
                    : "The device does not support the bufferDeviceAddress feature";
            case ACCELERATION_STRUCTURE -> resolved.get(DeviceCapability.BUFFER_DEVICE_ADDRESS) != null
                    ? "Acceleration structures need BUFFER_DEVICE_ADDRESS: " + resolved.get(DeviceCapability.BUFFER_DEVICE_ADDRESS)
                    : !extensions.contains(ACCELERATION_STRUCTURE_EXTENSION) ? "Missing device extension " + ACCELERATION_STRUCTURE_EXTENSION
                    : !extensions.contains(DEFERRED_HOST_OPERATIONS_EXTENSION) ? "Missing device extension " + DEFERRED_HOST_OPERATIONS_EXTENSION
                    : facts.accelerationStructure() ? null
                    : "The device does not support the accelerationStructure feature";
            case RAY_QUERY -> dependentReason("Ray query", RAY_QUERY_EXTENSION, facts.rayQuery(), "rayQuery", extensions, resolved);
            case RAY_TRACING_PIPELINE -> dependentReason("Ray-tracing pipelines", RAY_TRACING_PIPELINE_EXTENSION,
                    facts.rayTracingPipeline(), "rayTracingPipeline", extensions, resolved);
        };
    }

    private static String dependentReason(String label, String extension, boolean feature, String featureName,
                                          Set<String> extensions, Map<DeviceCapability, String> resolved) {
        String accelerationStructure = resolved.get(DeviceCapability.ACCELERATION_STRUCTURE);
        if (!extensions.contains(extension)) return "Missing device extension " + extension;
        if (!feature) return "The device does not support the " + featureName + " feature";
        return accelerationStructure == null ? null : label + " needs ACCELERATION_STRUCTURE: " + accelerationStructure;
    }
}
