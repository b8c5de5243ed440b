/*
 * Registers two extensions on the shared singleton; alpha captures context.extensions() from
 * inside its initialize. The test checks that this view reports initialized, lists ids in
 * registration order, refuses mutation, and reflects the later shutdown.
 */
package net.calnotix.internal.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.calnotix.api.extension.ExtensionManager;
import net.calnotix.api.extension.ExtensionMetadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Through its context, an extension sees every registered extension, read-only and in order. */
class ExtensionIntrospectionTest {
    @Test
    void contextListsRegisteredExtensions(@TempDir Path config) {
        List<ExtensionManager> seen = new ArrayList<>();
        // The lambda is the extension itself, so the capture happens during initialize.
        ExtensionManagerImpl.INSTANCE.register(ExtensionMetadata.of("alpha", "Alpha", "1.0", "1.9"),
                context -> seen.add(context.extensions()));
        ExtensionManagerImpl.INSTANCE.register(ExtensionMetadata.of("beta", "Beta", "2.0", "1.9"), context -> {});
        ExtensionManagerImpl.INSTANCE.initialize(config);

        ExtensionManager extensions = seen.get(0);
        assertTrue(extensions.isInitialized());
        assertEquals(List.of("alpha", "beta"),
                extensions.registeredExtensions().stream().map(ExtensionMetadata::id).toList());
        // The list the view hands out cannot be modified.
        assertThrows(UnsupportedOperationException.class, () -> extensions.registeredExtensions().clear());
        ExtensionManagerImpl.INSTANCE.shutdown();
        // The view captured before shutdown now reports uninitialized, so it reads the manager's
        // live state.
        assertFalse(extensions.isInitialized());
    }
}
