/*
 * Lets at most one extension at a time claim the shader-loader capability, using static state
 * guarded by the ShaderLoaderManager class lock. productionAccess returns an access object tagged
 * with its owner. Its claim stores a new Registration numbered by an increasing generation. The
 * slot is freed when that registration closes, or when shutdownOwner is called with the holder's
 * owner. isActive requires the registration to still be the one held in the slot.
 */
package net.calnotix.internal.extension;

import java.util.Objects;
import java.util.Set;

import net.calnotix.api.shader.ShaderLoaderAccess;
import net.calnotix.api.shader.ShaderLoaderCapability;
import net.calnotix.api.shader.ShaderLoaderRegistration;

public final class ShaderLoaderManager {
    /**
     * The single claimed registration, or null when the capability is free.
     */
    private static Registration activeRegistration;
    /**
     * Incremented before each claim, so the first generation is 1; it is never reset.
     */
    private static long nextGeneration;

    private ShaderLoaderManager() {
    }

    public static synchronized ShaderLoaderAccess productionAccess(String owner) {
        return new Access(normalizeOwner(owner));
    }

    public static synchronized void shutdownOwner(String owner) {
        // Clears only when the owner exactly equals the holder's owner; any other owner, including
        // null, leaves the claim in place.
        if (activeRegistration != null && Objects.equals(activeRegistration.owner, owner)) {
            activeRegistration.invalidate();
            activeRegistration = null;
        }
    }

    private static String normalizeOwner(String owner) {
        Objects.requireNonNull(owner, "owner cannot be null");
        // Blank means empty or whitespace only, so "  " is rejected; any other owner is stored
        // unchanged, not trimmed.
        if (owner.isBlank()) {
            throw new IllegalArgumentException("owner cannot be blank");
        }
        return owner;
    }

    private record Access(String owner) implements ShaderLoaderAccess {
        @Override
        public boolean isAvailable() {
            synchronized (ShaderLoaderManager.class) {
                // True only while nobody holds the claim; the owner that holds it also sees false.
                return activeRegistration == null;
            }
        }

        @Override
        public Set<ShaderLoaderCapability> capabilities() {
            return Set.of(
                    ShaderLoaderCapability.MANAGED_IMAGE_UPLOAD,
                    ShaderLoaderCapability.WORLD_IMAGE_COMPOSITION,
                    ShaderLoaderCapability.FINAL_COMPOSITE_OBSERVATION,
                    ShaderLoaderCapability.OWNER_SCOPED_RENDER_THREAD_LIFECYCLE);
        }

        @Override
        public ShaderLoaderRegistration claim() {
            synchronized (ShaderLoaderManager.class) {
                // A second claim throws even when it comes from the same owner that holds the
                // capability.
                if (activeRegistration != null) {
                    throw new IllegalStateException(
                            "Shader-loader capability is already claimed by an extension");
                }
                Registration registration = new Registration(owner, ++nextGeneration);
                activeRegistration = registration;
                return registration;
            }
        }
    }

    private static final class Registration implements ShaderLoaderRegistration {
        private final String owner;
        private final long generation;
        private boolean active = true;

        private Registration(String owner, long generation) {
            this.owner = owner;
            this.generation = generation;
        }

        @Override
        public boolean isActive() {
            synchronized (ShaderLoaderManager.class) {
                // After close or invalidate, active is false and the slot no longer holds this
                // object, so a later claim by anyone does not make this registration active again.
                return active && activeRegistration == this
                        && activeRegistration.generation == generation;
            }
        }

        @Override
        public void close() {
            synchronized (ShaderLoaderManager.class) {
                active = false;
                // Closing a registration that has already been replaced only marks it inactive and
                // leaves the newer holder in the slot.
                if (activeRegistration == this && activeRegistration.generation == generation) {
                    activeRegistration = null;
                }
            }
        }

        /**
         * Takes no lock itself; it is called only from shutdownOwner, which holds the class lock
         * and clears the slot.
         */
        private void invalidate() {
            active = false;
        }
    }
}
