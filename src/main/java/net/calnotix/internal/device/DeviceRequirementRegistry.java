/*
 * Tracks which device capabilities each owner needs and moves them through a fixed lifecycle. The
 * lifecycle runs from registration, to sealing, to resolution against physical-device facts, to
 * publication once a logical device exists, with failure or shutdown able to end it early. Every
 * public method is synchronized on the registry, so phase, plan, snapshot and entries change
 * together. Each stored entry owns a registration view that reads the entry's status and
 * diagnostic through suppliers, so later phases update what owners see without replacing the view.
 */
package net.calnotix.internal.device;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.calnotix.api.device.DeviceCapability;
import net.calnotix.api.device.DeviceCapabilitySnapshot;
import net.calnotix.api.device.DeviceCapabilityState;
import net.calnotix.api.device.DeviceRequirement;
import net.calnotix.api.device.DeviceRequirementRegistration;
import net.calnotix.api.device.DeviceRequirementStatus;

public final class DeviceRequirementRegistry {
	/**
	 * One shared registry; the extension context factory hands this same instance to every addon's
	 * requirement access.
	 */
	public static final DeviceRequirementRegistry INSTANCE = new DeviceRequirementRegistry();

	/**
	 * Normal order is OPEN, SEALED, PHYSICAL, LOGICAL. FAILED and SHUTDOWN can be entered from
	 * earlier phases through fail and shutdown.
	 */
	private enum Phase { OPEN, SEALED, PHYSICAL, LOGICAL, FAILED, SHUTDOWN }
	/**
	 * Insertion order is kept, so resolve and the later status passes visit entries in the order
	 * they were registered.
	 */
	private final Map<Key, Entry> entries = new LinkedHashMap<>();
	private Phase phase = Phase.OPEN;
	private DeviceRequirementPlan plan = DeviceRequirementPlan.empty();
	private DeviceCapabilitySnapshot snapshot = DeviceCapabilitySnapshot.notInitialized();
	/**
	 * Remembers whether resolve had discovery data, so publishLogicalDevice can report UNKNOWN
	 * instead of guessing support.
	 */
	private boolean physicalFactsKnown;

	public synchronized DeviceRequirementRegistration register(String ownerId, DeviceRequirement requirement) {
		// The owner is trimmed before use, so " mod " and "mod" share entries; an owner that is
		// blank after trimming throws.
		String owner = Objects.requireNonNull(ownerId, "ownerId").trim();
		Objects.requireNonNull(requirement, "requirement");
		if (owner.isEmpty()) throw new IllegalArgumentException("ownerId cannot be blank");
		// A late registration gets a REJECTED view that is never stored, so find will not return
		// it.
		if (phase != Phase.OPEN) return new DeviceRequirementRegistration(owner, requirement, DeviceRequirementStatus.REJECTED, "Device requirement registration is closed after pre-device discovery began");
		Key key = new Key(owner, requirement.capability());
		Entry existing = entries.get(key);
		// One entry per owner and capability: a second register call returns the first view and
		// drops the new requirement object.
		if (existing != null) return existing.view;
		Entry entry = new Entry(owner, requirement);
		entries.put(key, entry);
		return entry.view;
	}

	public synchronized boolean isRegistrationOpen() { return phase == Phase.OPEN; }
	public synchronized boolean isAvailable() { return phase != Phase.SHUTDOWN; }
	public synchronized boolean hasRequirements() { return !entries.isEmpty(); }

	public synchronized Optional<DeviceRequirementRegistration> find(String ownerId, DeviceCapability capability) {
		Objects.requireNonNull(ownerId, "ownerId");
		Objects.requireNonNull(capability, "capability");
		String owner = ownerId.trim();
		// Unlike register, a blank owner here yields empty instead of throwing.
		if (owner.isEmpty()) return Optional.empty();
		Entry entry = entries.get(new Key(owner, capability));
		return entry == null ? Optional.empty() : Optional.of(entry.view);
	}

	/**
	 * Only OPEN becomes SEALED; calls in any other phase do nothing.
	 */
	public synchronized void seal() { if (phase == Phase.OPEN) phase = Phase.SEALED; }

	public synchronized DeviceRequirementPlan resolve(DeviceCapabilityFacts facts) {
		Objects.requireNonNull(facts, "facts");
		if (phase == Phase.SHUTDOWN) return DeviceRequirementPlan.empty();
		// Throws in OPEN if seal was skipped, and on any second call, because a successful resolve
		// leaves the phase at PHYSICAL.
		if (phase != Phase.SEALED) throw new IllegalStateException("Device requirements can only be resolved once after sealing");
		EnumSet<DeviceCapability> requested = EnumSet.noneOf(DeviceCapability.class);
		for (Entry entry : entries.values()) requested.add(entry.requirement.capability());
		plan = DeviceRequirementPlan.resolve(requested, facts);
		phase = Phase.PHYSICAL;
		physicalFactsKnown = facts.discoveryAvailable();
		EnumMap<DeviceCapability, DeviceCapabilityState> states = new EnumMap<>(DeviceCapability.class);
		EnumMap<DeviceCapability, Boolean> requestedMap = new EnumMap<>(DeviceCapability.class);
		for (DeviceCapability capability : DeviceCapability.values()) {
			requestedMap.put(capability, requested.contains(capability));
			// Without discovery data, every capability is UNKNOWN; otherwise it is SUPPORTED or
			// UNSUPPORTED according to the plan. The requested map covers all capabilities, not
			// just registered ones.
			states.put(capability, !facts.discoveryAvailable() ? DeviceCapabilityState.UNKNOWN : plan.physicallySupported(capability) ? DeviceCapabilityState.SUPPORTED : DeviceCapabilityState.UNSUPPORTED);
		}
		snapshot = new DeviceCapabilitySnapshot(DeviceCapabilitySnapshot.Phase.PHYSICAL_DEVICE_DISCOVERED, states, requestedMap);
		for (Entry entry : entries.values()) {
			DeviceCapability capability = entry.requirement.capability();
			entry.status = DeviceRequirementStatus.PENDING;
			// Entries stay PENDING; the diagnostic explains either the wait or why the plan
			// rejected the capability.
			entry.diagnostic = plan.physicallySupported(capability) ? "Waiting for logical-device creation" : plan.diagnostic(capability);
		}
		return plan;
	}

	public synchronized void publishLogicalDevice() {
		// Does nothing unless resolve has run and neither fail nor shutdown followed.
		if (phase != Phase.PHYSICAL) return;
		EnumMap<DeviceCapability, DeviceCapabilityState> states = new EnumMap<>(DeviceCapability.class);
		for (DeviceCapability capability : DeviceCapability.values()) {
			if (!physicalFactsKnown) states.put(capability, DeviceCapabilityState.UNKNOWN);
			else if (plan.enables(capability)) states.put(capability, DeviceCapabilityState.ENABLED);
			else if (plan.physicallySupported(capability)) states.put(capability, DeviceCapabilityState.SUPPORTED);
			else states.put(capability, DeviceCapabilityState.UNSUPPORTED);
		}
		for (Entry entry : entries.values()) {
			DeviceCapability capability = entry.requirement.capability();
			// Plan support is checked first, so a supported capability becomes ENABLED even when
			// discovery data was missing.
			if (plan.physicallySupported(capability)) {
				entry.status = DeviceRequirementStatus.ENABLED;
				entry.diagnostic = "Capability enabled on the logical device";
			} else if (!physicalFactsKnown) {
				entry.status = DeviceRequirementStatus.UNAVAILABLE;
				entry.diagnostic = "Capability discovery was unavailable; support was not established";
			} else {
				entry.status = DeviceRequirementStatus.UNAVAILABLE;
				entry.diagnostic = plan.diagnostic(capability);
			}
		}
		phase = Phase.LOGICAL;
		// Keeps the requested map from the physical snapshot.
		snapshot = new DeviceCapabilitySnapshot(DeviceCapabilitySnapshot.Phase.LOGICAL_DEVICE_CREATED, states, snapshot.requested());
	}

	public synchronized void fail(String diagnostic) {
		if (phase == Phase.FAILED || phase == Phase.SHUTDOWN) return;
		// The null check comes after the early return, so a null diagnostic is ignored once the
		// registry has failed or shut down.
		diagnostic = Objects.requireNonNull(diagnostic, "diagnostic").trim();
		if (diagnostic.isEmpty()) diagnostic = "Logical-device creation failed";
		for (Entry entry : entries.values()) {
			entry.status = DeviceRequirementStatus.FAILED;
			entry.diagnostic = diagnostic;
		}
		phase = Phase.FAILED;
		// Capability states from the last snapshot are kept; only the phase label changes.
		snapshot = new DeviceCapabilitySnapshot(DeviceCapabilitySnapshot.Phase.FAILED, snapshot.states(), snapshot.requested());
	}

	public synchronized void shutdown() {
		if (phase == Phase.SHUTDOWN) return;
		for (Entry entry : entries.values()) {
			entry.status = DeviceRequirementStatus.FAILED;
			entry.diagnostic = "Device requirement access has shut down";
		}
		// After this, isAvailable is false, resolve returns an empty plan, and register rejects.
		phase = Phase.SHUTDOWN;
		snapshot = new DeviceCapabilitySnapshot(DeviceCapabilitySnapshot.Phase.SHUTDOWN, snapshot.states(), snapshot.requested());
	}

	public synchronized DeviceRequirementPlan plan() { return plan; }
	public synchronized DeviceCapabilitySnapshot snapshot() { return snapshot; }

	private record Key(String ownerId, DeviceCapability capability) {}

	private final class Entry {
		private final DeviceRequirement requirement;
		/**
		 * Volatile because the view's suppliers read these fields without taking the registry
		 * lock.
		 */
		private volatile DeviceRequirementStatus status = DeviceRequirementStatus.PENDING;
		private volatile String diagnostic = "Waiting for physical-device discovery";
		private final DeviceRequirementRegistration view;

		private Entry(String ownerId, DeviceRequirement requirement) {
			this.requirement = requirement;
			// The view gets suppliers that read the current fields rather than copies of the
			// initial values.
			this.view = new DeviceRequirementRegistration(ownerId, requirement, () -> status, () -> diagnostic);
		}
	}
}
