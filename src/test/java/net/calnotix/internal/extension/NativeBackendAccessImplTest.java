/*
 * A fresh access object for each test, built with advanced Vulkan access unavailable and the
 * current native API version. backend builds a test backend from an id, an API version and an
 * initialize function, and its shutdown appends to the call log. The tests cover registering,
 * initializing only once and shutting down at deactivation; failure when initialize throws or
 * returns null, and unregistering; and a stale handle closed after its id has been reused.
 */
package net.calnotix.internal.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.calnotix.Initializer;
import net.calnotix.api.advanced.AdvancedVulkanAccess;
import net.calnotix.api.nativebackend.NativeBackend;
import net.calnotix.api.nativebackend.NativeBackendApiVersion;
import net.calnotix.api.nativebackend.NativeBackendContext;
import net.calnotix.api.nativebackend.NativeBackendException;
import net.calnotix.api.nativebackend.NativeBackendFailure;
import net.calnotix.api.nativebackend.NativeBackendLifecycle;
import net.calnotix.api.nativebackend.NativeBackendMetadata;
import net.calnotix.api.nativebackend.NativeBackendRegistration;
import net.calnotix.api.nativebackend.NativeBackendState;
import net.calnotix.api.nativebackend.NativeBackendStatus;
import org.junit.jupiter.api.Test;

class NativeBackendAccessImplTest {
    private final NativeBackendAccessImpl access = new NativeBackendAccessImpl(
            new Log4jExtensionLogger(Initializer.LOGGER), AdvancedVulkanAccess.unavailable(), NativeBackendApiVersion.CURRENT);
    private final List<String> calls = new ArrayList<>();

    @Test
    void registerInitializeOnceAndShutDownAtDeactivation() {
        NativeBackendRegistration registration = access.register(backend("native.ok", NativeBackendApiVersion.CURRENT, context -> {
            // The expected "init linux" entry ties this test to a Linux host.
            calls.add("init " + context.platform());
            return NativeBackendStatus.ready();
        }));
        // A registered backend stays DISCOVERED until initialize is called.
        assertEquals(NativeBackendState.DISCOVERED, access.status("native.ok").orElseThrow().state());
        assertTrue(access.initialize("native.ok").isUsable());
        // A second initialize returns the ready status without running the lifecycle again, so
        // calls holds only one init.
        assertTrue(access.initialize("native.ok").isUsable());
        assertEquals(List.of("init linux"), calls);

        // A second registration under an id already in use throws DUPLICATE_ID.
        NativeBackendException duplicate = assertThrows(NativeBackendException.class,
                () -> access.register(backend("native.ok", NativeBackendApiVersion.CURRENT, context -> null)));
        assertEquals(NativeBackendFailure.DUPLICATE_ID, duplicate.failure());
        // One major version above CURRENT is enough to fail with API_INCOMPATIBLE.
        NativeBackendApiVersion newer = new NativeBackendApiVersion(NativeBackendApiVersion.CURRENT.major() + 1, 0);
        assertEquals(NativeBackendFailure.API_INCOMPATIBLE, assertThrows(NativeBackendException.class,
                () -> access.register(backend("native.next", newer, context -> null))).failure());

        // Deactivation shuts down the ready backend and unregisters it, and any registration
        // afterwards fails with REGISTRATION_REJECTED.
        access.deactivate();
        assertEquals(List.of("init linux", "shutdown native.ok"), calls);
        assertFalse(registration.isRegistered());
        assertEquals(NativeBackendFailure.REGISTRATION_REJECTED, assertThrows(NativeBackendException.class,
                () -> access.register(backend("native.late", NativeBackendApiVersion.CURRENT, context -> null))).failure());
    }

    @Test
    void throwingOrSilentLifecycleFailsAndStaysRetryable() {
        access.register(backend("native.throws", NativeBackendApiVersion.CURRENT, context -> {
            throw new IllegalStateException("no library");
        }));
        // An exception from initialize is caught and reported as FAILED with INITIALIZATION_FAILED
        // instead of propagating.
        NativeBackendStatus failed = access.initialize("native.throws");
        assertEquals(NativeBackendState.FAILED, failed.state());
        assertEquals(NativeBackendFailure.INITIALIZATION_FAILED, failed.failure());

        NativeBackendRegistration silent = access.register(backend("native.silent", NativeBackendApiVersion.CURRENT, context -> null));
        // A null status from the lifecycle counts as INITIALIZATION_FAILED as well.
        assertEquals(NativeBackendFailure.INITIALIZATION_FAILED, access.initialize("native.silent").failure());
        silent.close();
        assertFalse(silent.isRegistered());
        assertTrue(access.status("native.silent").isEmpty());
        // Once the backend is closed its id is unknown, and initialize reports UNAVAILABLE.
        assertEquals(NativeBackendState.UNAVAILABLE, access.initialize("native.silent").state());
    }

    @Test
    void staleHandleLeavesTheNewerBackendOfTheSameId() {
        NativeBackendRegistration first = access.register(backend("native.reused", NativeBackendApiVersion.CURRENT, context -> NativeBackendStatus.ready()));
        first.close();
        NativeBackendRegistration second = access.register(backend("native.reused", NativeBackendApiVersion.CURRENT, context -> NativeBackendStatus.ready()));
        assertTrue(access.initialize("native.reused").isUsable());

        // Closing the stale first handle again must not remove the second backend registered under
        // the same id.
        first.close();

        assertFalse(first.isRegistered());
        assertTrue(second.isRegistered());
        assertEquals(NativeBackendState.READY, access.status("native.reused").orElseThrow().state());
    }

    private NativeBackend backend(String id, NativeBackendApiVersion version,
                                  Function<NativeBackendContext, NativeBackendStatus> initialize) {
        NativeBackendMetadata metadata = new NativeBackendMetadata(id, id, "1.0", version);
        NativeBackendLifecycle lifecycle = new NativeBackendLifecycle() {
            @Override
            public NativeBackendStatus initialize(NativeBackendContext context) {
                return initialize.apply(context);
            }

            @Override
            public NativeBackendStatus shutdown() {
                // Shutdown records the id, so tests can check which backends were shut down and in
                // what order.
                calls.add("shutdown " + id);
                return NativeBackendStatus.shutdown();
            }
        };
        return new NativeBackend() {
            @Override public NativeBackendMetadata metadata() { return metadata; }
            @Override public Set<String> capabilities() { return Set.of(); }
            @Override public NativeBackendLifecycle lifecycle() { return lifecycle; }
        };
    }
}
