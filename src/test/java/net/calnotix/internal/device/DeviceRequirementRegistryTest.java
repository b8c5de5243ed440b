/*
 * Exercises the device requirement lifecycle. Extensions request capabilities through named access
 * objects while the registry is open, and seal closes registration. resolve matches those requests
 * against device facts and returns a plan with the device extensions to enable, and
 * publishLogicalDevice makes the statuses final. Requests read PENDING until publish and FAILED
 * after fail. The three tests cover a device with buffer device address but no ray tracing, the
 * full ray-tracing chain, and the cases of a missing dependency or unknown facts.
 */
package net.calnotix.internal.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.calnotix.api.device.DeviceCapability;
import net.calnotix.api.device.DeviceCapabilitySnapshot;
import net.calnotix.api.device.DeviceCapabilityState;
import net.calnotix.api.device.DeviceRequirementAccess;
import net.calnotix.api.device.DeviceRequirementRegistration;
import net.calnotix.api.device.DeviceRequirementStatus;
import org.junit.jupiter.api.Test;

class DeviceRequirementRegistryTest {
    /**
     * The full set of ray-tracing extension facts; a pipeline request enables three of them,
     * leaving ray query out.
     */
    private static final Set<String> RAY_TRACING_EXTENSIONS = Set.of("VK_KHR_acceleration_structure",
            "VK_KHR_deferred_host_operations", "VK_KHR_ray_query", "VK_KHR_ray_tracing_pipeline");

    @Test
    void bufferDeviceAddressOnlyDeviceEnablesItAndRejectsRayTracing() {
        DeviceRequirementRegistry registry = new DeviceRequirementRegistry();
        DeviceRequirementAccess addresses = new DeviceRequirementAccessImpl("addresses", registry);
        DeviceRequirementAccess tracer = new DeviceRequirementAccessImpl("tracer", registry);
        DeviceRequirementRegistration bda = addresses.require(DeviceCapability.BUFFER_DEVICE_ADDRESS);
        DeviceRequirementRegistration rtp = tracer.require(DeviceCapability.RAY_TRACING_PIPELINE);
        // Nothing is decided before seal, resolve and publish, so a fresh request reads PENDING.
        assertEquals(DeviceRequirementStatus.PENDING, bda.status());

        registry.seal();
        // Once sealed, a new request is rejected at once rather than queued.
        assertEquals(DeviceRequirementStatus.REJECTED, tracer.require(DeviceCapability.RAY_QUERY).status());
        // Like lavapipe: buffer device address, no ray-tracing extensions.
        DeviceRequirementPlan plan = registry.resolve(new DeviceCapabilityFacts(Set.of("VK_KHR_swapchain"), true, false, false, false));
        assertEquals(DeviceCapabilityState.UNSUPPORTED, registry.snapshot().state(DeviceCapability.ACCELERATION_STRUCTURE));
        // Statuses move from PENDING to ENABLED or UNAVAILABLE only at publish.
        registry.publishLogicalDevice();

        DeviceCapabilitySnapshot snapshot = addresses.snapshot();
        assertEquals(DeviceRequirementStatus.ENABLED, bda.status());
        assertTrue(snapshot.isEnabled(DeviceCapability.BUFFER_DEVICE_ADDRESS));
        assertEquals(DeviceRequirementStatus.UNAVAILABLE, rtp.status());
        // The diagnostic names the missing extension, and the message passed to the assertion
        // prints it on failure.
        assertTrue(rtp.diagnostic().contains("VK_KHR_ray_tracing_pipeline"), rtp.diagnostic());
        assertEquals(DeviceCapabilityState.UNSUPPORTED, snapshot.state(DeviceCapability.RAY_TRACING_PIPELINE));
        // Buffer device address adds no extension here, and the unmet ray-tracing request adds
        // none either.
        assertEquals(Set.of(), plan.deviceExtensions());

        // After fail, the snapshot no longer reports anything enabled, and even enabled requests
        // turn FAILED.
        registry.fail("lost device");
        assertFalse(registry.snapshot().isEnabled(DeviceCapability.BUFFER_DEVICE_ADDRESS));
        assertEquals(DeviceRequirementStatus.FAILED, bda.status());
    }

    @Test
    void rayTracingPipelineRequestEnablesItsDependencyChain() {
        DeviceRequirementRegistry registry = new DeviceRequirementRegistry();
        DeviceRequirementRegistration rtp = new DeviceRequirementAccessImpl("tracer", registry)
                .require(DeviceCapability.RAY_TRACING_PIPELINE);
        registry.seal();
        // Every fact is true, so the whole dependency chain below the pipeline can be enabled.
        DeviceRequirementPlan plan = registry.resolve(new DeviceCapabilityFacts(RAY_TRACING_EXTENSIONS, true, true, true, true));
        registry.publishLogicalDevice();

        assertEquals(DeviceRequirementStatus.ENABLED, rtp.status());
        DeviceCapabilitySnapshot snapshot = registry.snapshot();
        assertTrue(snapshot.isEnabled(DeviceCapability.BUFFER_DEVICE_ADDRESS));
        assertTrue(snapshot.isEnabled(DeviceCapability.ACCELERATION_STRUCTURE));
        assertTrue(snapshot.isEnabled(DeviceCapability.RAY_TRACING_PIPELINE));
        // Supported but not requested by anyone.
        assertEquals(DeviceCapabilityState.SUPPORTED, snapshot.state(DeviceCapability.RAY_QUERY));
        // Deferred host operations comes in as part of the pipeline's chain; ray query is left out
        // because nobody requested it.
        assertEquals(Set.of("VK_KHR_acceleration_structure", "VK_KHR_deferred_host_operations",
                "VK_KHR_ray_tracing_pipeline"), plan.deviceExtensions());
    }

    @Test
    void missingDependencyOrUnknownFactsSupportNothingAbove() {
        // The ray-tracing features are there, but buffer device address is not.
        DeviceRequirementPlan noAddresses = DeviceRequirementPlan.resolve(
                java.util.EnumSet.of(DeviceCapability.RAY_QUERY), new DeviceCapabilityFacts(RAY_TRACING_EXTENSIONS, false, true, true, true));
        // Without buffer device address, acceleration structure counts as unsupported even though
        // its extension is present, and so does everything built on it.
        assertFalse(noAddresses.physicallySupported(DeviceCapability.ACCELERATION_STRUCTURE));
        assertFalse(noAddresses.enables(DeviceCapability.RAY_QUERY));
        assertTrue(noAddresses.diagnostic(DeviceCapability.RAY_QUERY).contains("BUFFER_DEVICE_ADDRESS"));

        DeviceRequirementRegistry registry = new DeviceRequirementRegistry();
        // Registers directly under an owner id, without going through an access object.
        DeviceRequirementRegistration bda = registry.register("addresses",
                net.calnotix.api.device.DeviceRequirement.of(DeviceCapability.BUFFER_DEVICE_ADDRESS));
        registry.seal();
        // With unknown facts, the capability state is UNKNOWN and the request is not enabled but
        // UNAVAILABLE.
        registry.resolve(DeviceCapabilityFacts.unknown());
        registry.publishLogicalDevice();
        assertEquals(DeviceCapabilityState.UNKNOWN, registry.snapshot().state(DeviceCapability.BUFFER_DEVICE_ADDRESS));
        assertEquals(DeviceRequirementStatus.UNAVAILABLE, bda.status());
    }
}
