/*
 * Binds one owner id to the shared device-requirement registry. register and find pass that owner
 * to the registry, so each extension sees only its own registrations. Availability, the
 * registration-open check and snapshots need no owner and go straight to the registry.
 */
package net.calnotix.internal.device;

import java.util.Objects;
import java.util.Optional;

import net.calnotix.api.device.DeviceCapability;
import net.calnotix.api.device.DeviceCapabilitySnapshot;
import net.calnotix.api.device.DeviceRequirement;
import net.calnotix.api.device.DeviceRequirementAccess;
import net.calnotix.api.device.DeviceRequirementRegistration;

/** One extension's view of the registry; every call is made as that owner. */
public final class DeviceRequirementAccessImpl implements DeviceRequirementAccess {
    private final String ownerId;
    private final DeviceRequirementRegistry registry;

    public DeviceRequirementAccessImpl(String ownerId, DeviceRequirementRegistry registry) {
        // Both values are checked here, so every later delegated call has an owner and a registry.
        this.ownerId = Objects.requireNonNull(ownerId, "ownerId");
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    @Override public boolean isAvailable() { return registry.isAvailable(); }
    @Override public boolean isRegistrationOpen() { return registry.isRegistrationOpen(); }
    /**
     * The caller cannot choose another owner, because the id is fixed at construction.
     */
    @Override public DeviceRequirementRegistration register(DeviceRequirement requirement) { return registry.register(ownerId, requirement); }
    @Override public Optional<DeviceRequirementRegistration> find(DeviceCapability capability) { return registry.find(ownerId, capability); }
    @Override public DeviceCapabilitySnapshot snapshot() { return registry.snapshot(); }
}
