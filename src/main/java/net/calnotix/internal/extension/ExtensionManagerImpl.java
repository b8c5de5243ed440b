/*
 * Keeps the registry of extensions, keyed by id in registration order, and drives their lifecycle
 * under a single lock. register validates the metadata and API compatibility, stores the
 * extension, lets it declare device requirements, and initializes it at once if the manager is
 * already running. initialize(Path) activates the scene and terrain managers and the event hub,
 * gives each stored extension a context from the factory, and then fires ClientReady. shutdown
 * undoes this in reverse registration order and releases each extension's overlays and shader
 * loaders. ExtensionBootstrap's render and reload bridges call the package-private fire methods,
 * which forward to the shared CalnoTixEventsImpl.
 */
package net.calnotix.internal.extension;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.calnotix.Initializer;
import net.calnotix.api.events.ClientReadyEvent;
import net.calnotix.api.events.ResourceReloadEvent;
import net.calnotix.api.extension.ExtensionContext;
import net.calnotix.api.extension.ExtensionLogger;
import net.calnotix.api.extension.ExtensionManager;
import net.calnotix.api.extension.ExtensionMetadata;
import net.calnotix.api.extension.VulkanExtension;
import net.calnotix.api.render.RenderEvent;
import net.calnotix.api.rendering.WorldRenderContext;
import net.calnotix.internal.device.DeviceRequirementAccessImpl;
import net.calnotix.internal.device.DeviceRequirementRegistry;
import net.calnotix.internal.overlay.OverlayManager;
import net.calnotix.internal.scene.SceneManager;
import net.calnotix.internal.terrain.TerrainSurfaceManager;

/**
 * Implements the extension registry. All loader callbacks are serialized so
 * initialization order and event listener order remain deterministic.
 */
public final class ExtensionManagerImpl implements ExtensionManager {
    /**
     * Process-wide manager wired to the Forge hook installers and the global device requirement
     * registry. Only this instance installs a JVM shutdown hook.
     */
    public static final ExtensionManagerImpl INSTANCE = new ExtensionManagerImpl(
        new DefaultExtensionContextFactory(),
        new Log4jExtensionLogger(Initializer.LOGGER),
        ExtensionBootstrap::installWorldRenderHook,
        ExtensionBootstrap::installRenderHooks,
        DeviceRequirementRegistry.INSTANCE
    );

    private final ExtensionContextFactory contextFactory;
    private final ExtensionLogger logger;
    private final CalnoTixEventsImpl events;
    /**
     * LinkedHashMap keeps insertion order, which fixes both the initialization order and the
     * reverse shutdown order.
     */
    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    /**
     * These flags are touched only inside synchronized methods or the private helpers they call.
     */
    private boolean initialized;
    private boolean shutdownHookInstalled;
    /**
     * Null until the first initialize; from then on it holds an absolute, normalized path that is
     * passed to every extension context.
     */
    private Path configDirectory;

    private final DeviceRequirementRegistry deviceRequirementRegistry;

    ExtensionManagerImpl(ExtensionContextFactory contextFactory, ExtensionLogger logger,
                         Runnable installWorldRenderHook, Runnable installRenderHook,
                         DeviceRequirementRegistry deviceRequirementRegistry) {
        this.contextFactory = Objects.requireNonNull(contextFactory, "contextFactory");
        this.logger = Objects.requireNonNull(logger, "logger");
        // The event hub receives the two hook installers as Runnables.
        this.events = new CalnoTixEventsImpl(logger, installWorldRenderHook, installRenderHook);
        this.deviceRequirementRegistry = Objects.requireNonNull(deviceRequirementRegistry, "deviceRequirementRegistry");
    }

    /**
     * Creates a manager whose render hooks do nothing; the singleton installs the
     * real render bridges.
     */
    ExtensionManagerImpl(ExtensionContextFactory contextFactory) {
        this(contextFactory, new Log4jExtensionLogger(Initializer.LOGGER), () -> {
        }, () -> {
        }, DeviceRequirementRegistry.INSTANCE);
    }

    public synchronized boolean register(ExtensionMetadata metadata, VulkanExtension extension) {
        Objects.requireNonNull(metadata, "metadata");
        Objects.requireNonNull(extension, "extension");
        validateMetadata(metadata);
        // Compatibility with installed API 1.9.0 is checked before the duplicate check. An
        // incompatible extension that reuses an existing id is therefore skipped with a warning
        // instead of throwing.
        if (!ApiVersion.isCompatible(metadata.apiVersion(), "1.9.0")) {
            logger.warn("Skipping extension '{}' because it requires API {} but installed API is {}",
                metadata.id(), metadata.apiVersion(), "1.9.0");
            return false;
        }
        // A duplicate id throws and leaves the first registration untouched.
        if (registrations.containsKey(metadata.id())) {
            throw new IllegalArgumentException("Duplicate CalnoTix extension id: " + metadata.id());
        }
        Registration registration = new Registration(metadata, extension);
        // The entry is stored before any extension code runs, so it stays registered even if
        // requirement registration or initialization fails.
        registrations.put(metadata.id(), registration);
        try {
            // Device requirements are collected before initialization. A failure here is logged
            // and does not undo the registration.
            extension.onRegisterDeviceRequirements(
                new DeviceRequirementAccessImpl(metadata.id(), deviceRequirementRegistry));
        } catch (RuntimeException exception) {
            logger.error("Extension '{}' failed during pre-device requirement registration", exception, metadata.id());
        }
        // Late registrations, including ones made from another extension's onInitialize, are
        // initialized here immediately, because initialized is already true by then.
        if (initialized) {
            initialize(registration);
        }
        // Only the singleton gets a shutdown hook, installed once on its first successful
        // registration. The hook's shutdown call returns early if the manager is no longer
        // initialized.
        if (this == INSTANCE && !shutdownHookInstalled) {
            shutdownHookInstalled = true;
            Runtime.getRuntime().addShutdownHook(new Thread(INSTANCE::shutdown, "CalnoTix-extension-shutdown"));
        }
        // True means the extension was registered, even if its initialization failed.
        return true;
    }

    public synchronized void initialize(Path configDirectory) {
        if (initialized) {
            return;
        }
        // Example: config/./calnotix/../calnotix becomes the working directory followed by
        // config/calnotix.
        this.configDirectory = Objects.requireNonNull(configDirectory, "configDirectory")
            .toAbsolutePath().normalize();
        // Set before any extension runs, so registrations made during the loop below initialize
        // themselves inside register.
        initialized = true;
        SceneManager.INSTANCE.activate();
        TerrainSurfaceManager.INSTANCE.activate();
        events.activate();
        // Iterates a copy, so registrations added during the loop cannot change the map
        // mid-iteration and raise ConcurrentModificationException.
        for (Registration registration : new ArrayList<>(registrations.values())) {
            initialize(registration);
        }
        // ClientReady fires once, after every stored extension has had its chance to initialize.
        events.fireClientReady(new ClientReadyEvent("1.9.0"));
        // The count includes extensions whose initialization failed.
        logger.info("CalnoTix Extension API {} initialized with {} extension(s)", "1.9.0", registrations.size());
    }

    public synchronized void shutdown() {
        // Shutting down a manager that never initialized, or shutting it down a second time, does
        // nothing.
        if (!initialized) {
            return;
        }
        SceneManager.INSTANCE.deactivate();
        TerrainSurfaceManager.INSTANCE.deactivate();
        // Reverse order means the last extension registered is the first one shut down.
        ArrayList<Registration> reverse = new ArrayList<>(registrations.values());
        Collections.reverse(reverse);
        for (Registration registration : reverse) {
            // Extensions that failed initialization are skipped; their shader loaders were already
            // released when that failure was caught.
            if (!registration.initialized) {
                continue;
            }
            // A throwing onShutdown is logged, and the extension's overlays and shader loaders are
            // still released.
            try {
                registration.extension.onShutdown();
            } catch (RuntimeException exception) {
                logger.error("Extension '{}' failed during shutdown", exception, registration.metadata.id());
            }
            OverlayManager.INSTANCE.shutdownOwner(registration.metadata.id());
            ShaderLoaderManager.shutdownOwner(registration.metadata.id());
            // Reset so that a later initialize call runs this extension again; the registration
            // itself is kept.
            registration.initialized = false;
        }
        events.deactivate();
        events.reset();
        deviceRequirementRegistry.shutdown();
        // Cleared last, so initialize can run the whole lifecycle again.
        initialized = false;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns a snapshot in registration order; registrations made afterwards do not appear in it.
     */
    public synchronized Collection<ExtensionMetadata> registeredExtensions() {
        return Collections.unmodifiableList(registrations.values().stream()
            .map(registration -> registration.metadata)
            .toList());
    }

    /**
     * World-render events are forwarded without the listener check used for render and reload
     * events.
     */
    void fireWorldRender(WorldRenderContext context) {
        events.fireWorldRender(context);
    }

    void fireRender(net.calnotix.api.render.RenderEvent event) {
        // With no render listeners, the event is dropped.
        if (events.hasRenderListeners()) {
            events.fireRender(event);
        }
    }

    boolean hasRenderListeners() {
        return events.hasRenderListeners();
    }

    void fireResourceReload(ResourceReloadEvent event) {
        // With no reload listeners, the event is dropped.
        if (events.hasResourceReloadListeners()) {
            events.fireResourceReload(event);
        }
    }

    private void initialize(Registration registration) {
        // An extension that is already initialized is left alone, so the startup loop and a late
        // registration cannot both run onInitialize for it.
        if (registration.initialized) {
            return;
        }
        try {
            // Each extension gets its own context, built from its metadata, the shared event hub
            // and the config directory.
            ExtensionContext context = contextFactory.create(registration.metadata, events, configDirectory);
            registration.extension.onInitialize(context);
            // Marked only after onInitialize returns, so an extension that throws stays
            // uninitialized and shutdown skips it.
            registration.initialized = true;
        } catch (RuntimeException exception) {
            // Release shader loaders the failed extension may already have registered.
            ShaderLoaderManager.shutdownOwner(registration.metadata.id());
            logger.error("Extension '{}' failed during initialization", exception, registration.metadata.id());
        }
    }

    private static void validateMetadata(ExtensionMetadata metadata) {
        String id = requireMetadataField(metadata.id(), "id");
        String name = requireMetadataField(metadata.name(), "name");
        String version = requireMetadataField(metadata.version(), "version");
        String apiVersion = requireMetadataField(metadata.apiVersion(), "apiVersion");
        // Null fields fail first, with a NullPointerException naming the field; whitespace-only
        // values then fail here.
        if (id.isBlank() || name.isBlank() || version.isBlank() || apiVersion.isBlank()) {
            throw new IllegalArgumentException("Extension metadata fields cannot be blank");
        }
        // Example: my_ext.v2 and 2d-tools pass, while MyExt, _ext and "my ext" fail because of the
        // capitals, the leading underscore and the space.
        if (!id.matches("[a-z0-9][a-z0-9_.-]*")) {
            throw new IllegalArgumentException("Extension id must use lowercase letters, digits, '.', '_' or '-': " + id);
        }
    }

    private static String requireMetadataField(String value, String field) {
        return Objects.requireNonNull(value, "metadata " + field + " cannot be null");
    }

    /**
     * Pairs an extension with its metadata. The initialized flag changes only under the manager's
     * lock.
     */
    private static final class Registration {
        private final ExtensionMetadata metadata;
        private final VulkanExtension extension;
        private boolean initialized;

        private Registration(ExtensionMetadata metadata, VulkanExtension extension) {
            this.metadata = metadata;
            this.extension = extension;
        }
    }
}
