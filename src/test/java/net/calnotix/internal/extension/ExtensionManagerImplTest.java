/*
 * JUnit creates a fresh instance for each test, so every test gets its own manager, device
 * registry, call log and last context. The manager is built with two no-op runnables. The first
 * test checks how registration treats bad ids, unsupported API versions and duplicates, and that
 * device requirements are passed to the registry. The second test checks lifecycle order: init in
 * registration order, ready events after every init, immediate init for a late registration, and
 * shutdown in reverse order.
 */
package net.calnotix.internal.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.calnotix.Initializer;
import net.calnotix.api.device.DeviceCapability;
import net.calnotix.api.device.DeviceRequirementAccess;
import net.calnotix.api.extension.ExtensionContext;
import net.calnotix.api.extension.ExtensionMetadata;
import net.calnotix.api.extension.VulkanExtension;
import net.calnotix.internal.device.DeviceRequirementRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtensionManagerImplTest {
    private final DeviceRequirementRegistry registry = new DeviceRequirementRegistry();
    private final ExtensionManagerImpl manager = new ExtensionManagerImpl(new DefaultExtensionContextFactory(),
            new Log4jExtensionLogger(Initializer.LOGGER), () -> {}, () -> {}, registry);
    /**
     * Lifecycle calls are recorded as strings; lastContext is the context of the probe initialized
     * most recently.
     */
    private final List<String> calls = new ArrayList<>();
    private ExtensionContext lastContext;

    @Test
    void registerValidatesMetadataAndApiVersion() {
        // An invalid id throws, while an unsupported API version only makes register return false.
        assertThrows(IllegalArgumentException.class, () -> manager.register(meta("My_Ext", "1.0"), probe("x")));
        // Versions compare numerically, so 1.10 is newer than the accepted 1.9 and is refused.
        assertFalse(manager.register(meta("too.new", "1.10"), probe("x")));
        assertFalse(manager.register(meta("next.major", "2.0"), probe("x")));
        assertFalse(manager.register(meta("not.a.version", "one"), probe("x")));
        // Registration calls onRegisterDeviceRequirements at once, as the registry lookup below
        // shows.
        assertTrue(manager.register(meta("addresses", "1.2"), new VulkanExtension() {
            @Override
            public void onRegisterDeviceRequirements(DeviceRequirementAccess requirements) {
                requirements.require(DeviceCapability.BUFFER_DEVICE_ADDRESS);
            }

            @Override
            public void onInitialize(ExtensionContext context) {
            }
        }));
        // A duplicate id throws even though its API version is valid.
        assertThrows(IllegalArgumentException.class, () -> manager.register(meta("addresses", "1.9.0"), probe("x")));
        assertEquals(List.of("addresses"), manager.registeredExtensions().stream().map(ExtensionMetadata::id).toList());
        assertTrue(registry.find("addresses", DeviceCapability.BUFFER_DEVICE_ADDRESS).isPresent());
    }

    @Test
    void initializeInOrderFireReadyAndShutDownInReverse(@TempDir Path config) {
        manager.register(meta("first", "1.9"), probe("first"));
        // An extension that throws in onInitialize gets no ready entry and no shutdown call, and
        // the extensions after it still initialize.
        manager.register(meta("broken", "1.9"), new VulkanExtension() {
            @Override
            public void onInitialize(ExtensionContext context) {
                throw new IllegalStateException("broken");
            }

            @Override
            public void onShutdown() {
                calls.add("shutdown broken");
            }
        });
        manager.register(meta("second", "1.9"), probe("second"));

        manager.initialize(config);
        assertTrue(manager.isInitialized());
        assertTrue(lastContext.scene().isAvailable());
        // A listener added after the event still gets it, and an extension registered late is
        // initialized at once.
        manager.register(meta("late", "1.9"), probe("late"));
        // Ready events come only after every init, and the API version is reported as 1.9.0.
        assertEquals(List.of("init first", "init second", "ready first 1.9.0", "ready second 1.9.0",
                "init late", "ready late 1.9.0"), calls);
        calls.clear();

        manager.shutdown();
        // Shutdown runs in reverse registration order, and the broken extension is left out.
        assertEquals(List.of("shutdown late", "shutdown second", "shutdown first"), calls);
        assertFalse(manager.isInitialized());
        assertFalse(lastContext.scene().isAvailable());
        // Shutdown also makes the device registry unavailable.
        assertFalse(registry.isAvailable());
    }

    private VulkanExtension probe(String name) {
        return new VulkanExtension() {
            @Override
            public void onInitialize(ExtensionContext context) {
                calls.add("init " + name);
                lastContext = context;
                assertEquals(name, context.metadata().id());
                // Each extension's config directory ends in calnotix-addons followed by its own
                // id.
                assertTrue(context.config().directory().endsWith(Path.of("calnotix-addons", name)));
                context.events().client().onReady(event -> calls.add("ready " + name + " " + event.apiVersion()));
            }

            @Override
            public void onShutdown() {
                calls.add("shutdown " + name);
            }
        };
    }

    private static ExtensionMetadata meta(String id, String apiVersion) {
        return ExtensionMetadata.of(id, id, "1.0.0", apiVersion);
    }
}
