/*
 * Keeps a registry of native backends keyed by metadata id, in registration order, and drives each
 * backend's lifecycle while recording its latest status. register checks a backend and then stores
 * an entry that starts in the discovered state. initialize and shutdown call the backend's
 * lifecycle and store the status it returns, or a failed status when the call throws or returns
 * null. All public and package-level methods synchronize on the instance, and the registration
 * handle locks the same object. deactivate shuts every entry down and empties the registry, while
 * activate only reopens it for new registrations.
 */
package net.calnotix.internal.extension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.calnotix.api.advanced.AdvancedVulkanAccess;
import net.calnotix.api.extension.ExtensionLogger;
import net.calnotix.api.nativebackend.NativeBackend;
import net.calnotix.api.nativebackend.NativeBackendAccess;
import net.calnotix.api.nativebackend.NativeBackendApiVersion;
import net.calnotix.api.nativebackend.NativeBackendContext;
import net.calnotix.api.nativebackend.NativeBackendException;
import net.calnotix.api.nativebackend.NativeBackendFailure;
import net.calnotix.api.nativebackend.NativeBackendLifecycle;
import net.calnotix.api.nativebackend.NativeBackendMetadata;
import net.calnotix.api.nativebackend.NativeBackendRegistration;
import net.calnotix.api.nativebackend.NativeBackendState;
import net.calnotix.api.nativebackend.NativeBackendStatus;

final class NativeBackendAccessImpl implements NativeBackendAccess {
    private final ExtensionLogger logger;
    private final AdvancedVulkanAccess advancedVulkan;
    private final NativeBackendApiVersion apiVersion;
    /**
     * Keyed by metadata id; the LinkedHashMap keeps registration order, so registeredBackends and
     * deactivate visit backends in the order they were registered.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * When false, register throws, initialize and shutdown return an unavailable status, and
     * isRegistered reports false; backend and status lookups do not check it.
     */
    private boolean active = true;

    NativeBackendAccessImpl(ExtensionLogger logger) {
        // Uses a new AdvancedVulkanAccessImpl and the current API version; the second constructor
        // lets callers supply both.
        this(logger, new AdvancedVulkanAccessImpl(), NativeBackendApiVersion.CURRENT);
    }

    NativeBackendAccessImpl(ExtensionLogger logger, AdvancedVulkanAccess advancedVulkan,
            NativeBackendApiVersion apiVersion) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.advancedVulkan = Objects.requireNonNull(advancedVulkan, "advancedVulkan");
        this.apiVersion = Objects.requireNonNull(apiVersion, "apiVersion");
    }

    @Override
    public synchronized NativeBackendApiVersion apiVersion() {
        return apiVersion;
    }

    @Override
    public synchronized NativeBackendRegistration register(NativeBackend backend) {
        Objects.requireNonNull(backend, "backend");
        // Checks run in order: inactive, null metadata, API compatibility, duplicate id, then null
        // capabilities and lifecycle; nothing is stored until all of them pass, so a rejected
        // backend leaves the map unchanged.
        if (!active) {
            throw new NativeBackendException(
                    NativeBackendFailure.REGISTRATION_REJECTED, "Native backend access is inactive");
        }
        NativeBackendMetadata metadata = Objects.requireNonNull(backend.metadata(), "backend metadata cannot be null");
        if (!metadata.apiVersion().isCompatibleWith(apiVersion)) {
            throw new NativeBackendException(
                    NativeBackendFailure.API_INCOMPATIBLE,
                    "Backend " + metadata.id() + " targets API " + metadata.apiVersion()
                            + " but installed API is " + apiVersion);
        }
        // A duplicate id is rejected rather than replacing the existing entry, so an existing
        // handle keeps pointing at its own entry.
        if (entries.containsKey(metadata.id())) {
            throw new NativeBackendException(
                    NativeBackendFailure.DUPLICATE_ID, "Duplicate native backend id: " + metadata.id());
        }
        Objects.requireNonNull(backend.capabilities(), "backend capabilities cannot be null");
        Objects.requireNonNull(backend.lifecycle(), "backend lifecycle cannot be null");
        entries.put(metadata.id(), new Entry(backend));
        return new RegistrationImpl(this, metadata.id());
    }

    @Override
    public synchronized Optional<NativeBackend> backend(String id) {
        Entry entry = entries.get(id);
        return entry == null ? Optional.empty() : Optional.of(entry.backend);
    }

    @Override
    public synchronized Collection<NativeBackendMetadata> registeredBackends() {
        ArrayList<NativeBackendMetadata> metadata = new ArrayList<>();
        for (Entry entry : entries.values()) {
            metadata.add(entry.backend.metadata());
        }
        // The list is built at call time and cannot be modified; metadata is read again from each
        // backend, and later registrations do not appear in it.
        return Collections.unmodifiableList(metadata);
    }

    @Override
    public synchronized Optional<NativeBackendStatus> status(String id) {
        Entry entry = entries.get(id);
        return entry == null ? Optional.empty() : Optional.of(entry.status);
    }

    @Override
    public synchronized NativeBackendStatus initialize(String id) {
        Entry entry = entries.get(id);
        if (entry == null) {
            return NativeBackendStatus.unavailable("Backend is not registered: " + id);
        }
        if (!active) {
            return NativeBackendStatus.unavailable("Native backend access is inactive");
        }
        // A status that reports itself usable is returned as is, so repeated initialize calls do
        // not run the lifecycle again.
        if (entry.status.isUsable()) {
            return entry.status;
        }
        // Loading is stored before the lifecycle call, so a status(id) read during that call,
        // including a reentrant one from the backend on the same thread, sees loading.
        entry.status = NativeBackendStatus.loading();
        NativeBackendLifecycle lifecycle = entry.backend.lifecycle();
        try {
            NativeBackendStatus result = lifecycle.initialize(context(entry.backend.metadata()));
            entry.status = requireLifecycleStatus(result, "initialize");
        } catch (Throwable throwable) {
            logger.error("Native backend '{}' initialization failed", throwable, id);
            entry.status = NativeBackendStatus.failed(
                    NativeBackendFailure.INITIALIZATION_FAILED, "Backend initialization failed");
        }
        return entry.status;
    }

    @Override
    public synchronized NativeBackendStatus shutdown(String id) {
        // Public shutdown refuses while inactive; deactivate calls shutdownInternal directly
        // because it has already cleared active.
        if (!active) {
            return NativeBackendStatus.unavailable("Native backend access is inactive");
        }
        return shutdownInternal(id);
    }

    private NativeBackendStatus shutdownInternal(String id) {
        Entry entry = entries.get(id);
        if (entry == null) {
            return NativeBackendStatus.unavailable("Backend is not registered: " + id);
        }
        // A backend that was never initialized, or is already shut down, is marked shutdown
        // without calling its lifecycle; for example, register followed by shutdown gives SHUTDOWN
        // with no lifecycle call.
        if (entry.status.state() == NativeBackendState.SHUTDOWN
                || entry.status.state() == NativeBackendState.DISCOVERED) {
            entry.status = NativeBackendStatus.shutdown();
            return entry.status;
        }
        // Every other state, including failed ones, goes through the lifecycle's shutdown.
        entry.status = new NativeBackendStatus(NativeBackendState.SHUTTING_DOWN,
                NativeBackendFailure.NONE, "Backend is shutting down");
        try {
            NativeBackendStatus result = entry.backend.lifecycle().shutdown();
            entry.status = requireLifecycleStatus(result, "shutdown");
        } catch (Throwable throwable) {
            logger.error("Native backend '{}' shutdown failed", throwable, id);
            entry.status = NativeBackendStatus.failed(
                    NativeBackendFailure.SHUTDOWN_FAILURE, "Backend shutdown failed");
        }
        return entry.status;
    }

    synchronized boolean unregister(String id) {
        Entry entry = entries.get(id);
        if (entry == null) {
            return false;
        }
        NativeBackendStatus status = shutdown(id);
        // Only SHUTDOWN_FAILURE keeps the entry registered, and a null result from the lifecycle's
        // shutdown also maps to it; any other outcome, including other failures, removes the
        // entry.
        if (status.failure() == NativeBackendFailure.SHUTDOWN_FAILURE) {
            return false;
        }
        entries.remove(id);
        return true;
    }

    synchronized boolean isRegistered(String id) {
        return active && entries.containsKey(id);
    }

    synchronized void activate() {
        active = true;
    }

    synchronized void deactivate() {
        active = false;
        // Iterates a copy of the ids; shutdownInternal logs failures instead of throwing, so every
        // backend is attempted and the map is cleared regardless. Handles issued earlier then find
        // no matching entry, so their close does nothing even after activate.
        for (String id : new ArrayList<>(entries.keySet())) {
            shutdownInternal(id);
        }
        entries.clear();
    }

    private NativeBackendContext context(NativeBackendMetadata metadata) {
        // Platform and architecture are recomputed from system properties on every initialize.
        return new NativeBackendContext(apiVersion, advancedVulkan, hostPlatform(), hostArchitecture());
    }

    private static String hostPlatform() {
        // Substring checks on the lowercased os.name, in order: "Windows 11" gives windows,
        // "Linux" gives linux, "Mac OS X" gives macos, and anything else gives unknown.
        String os = System.getProperty("os.name", "unknown").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return "windows";
        }
        if (os.contains("linux")) {
            return "linux";
        }
        if (os.contains("mac")) {
            return "macos";
        }
        return "unknown";
    }

    private static String hostArchitecture() {
        String architecture = System.getProperty("os.arch", "unknown").toLowerCase(Locale.ROOT);
        if (architecture.equals("amd64") || architecture.equals("x86_64")) {
            return "x86_64";
        }
        if (architecture.equals("aarch64") || architecture.equals("arm64")) {
            return "arm64";
        }
        // Other values keep lowercase letters, digits, underscore, dot and hyphen, and every other
        // character becomes an underscore; for example, "sparc v9" becomes "sparc_v9".
        return architecture.replaceAll("[^a-z0-9_.-]", "_");
    }

    private static NativeBackendStatus requireLifecycleStatus(
            NativeBackendStatus status, String operation) {
        // A null result becomes a failure chosen by operation name: "shutdown" gives
        // SHUTDOWN_FAILURE, and any other name gives INITIALIZATION_FAILED.
        if (status == null) {
            return NativeBackendStatus.failed(
                    operation.equals("shutdown")
                            ? NativeBackendFailure.SHUTDOWN_FAILURE
                            : NativeBackendFailure.INITIALIZATION_FAILED,
                    "Backend returned no status from " + operation);
        }
        return status;
    }

    /**
     * Pairs a backend with its current status, which starts as discovered and is only changed
     * under the owner's lock.
     */
    private static final class Entry {
        private final NativeBackend backend;
        private NativeBackendStatus status = NativeBackendStatus.discovered();

        private Entry(NativeBackend backend) {
            this.backend = backend;
        }
    }

    /**
     * Handle returned by register. It refers to the backend by id and the entry it registered, and
     * close goes through unregister, so a failed shutdown leaves the backend registered.
     */
    private static final class RegistrationImpl implements NativeBackendRegistration {
        private final NativeBackendAccessImpl owner;
        private final String id;
        private final Entry entry;

        private RegistrationImpl(NativeBackendAccessImpl owner, String id) {
            this.owner = owner;
            this.id = id;
            // Constructed inside register while the lock is held, right after the entry is stored.
            this.entry = owner.entries.get(id);
        }

        @Override
        public String backendId() {
            return id;
        }

        @Override
        public boolean isRegistered() {
            synchronized (owner) {
                // Compares by identity with the entry captured at registration, so the handle goes
                // stale once that entry is removed, even if a new backend later registers the same
                // id; it is also false while inactive.
                return owner.isRegistered(id) && owner.entries.get(id) == entry;
            }
        }

        @Override
        public void close() {
            synchronized (owner) {
                // The same identity check stops a stale handle from unregistering a newer backend
                // with the same id; closing again after a successful unregister does nothing.
                if (owner.entries.get(id) == entry) {
                    owner.unregister(id);
                }
            }
        }
    }
}
