/*
 * Checks that resource ids resolve against the directory named by the calnotix.resourceDir system
 * property. A file written under assets/<namespace>/<path> is reported present and its bytes read
 * back. An id with no file reports false from exists and an empty Optional from open. The property
 * is set before ResourceAccessImpl is constructed and restored afterwards.
 */
package net.calnotix.internal.extension;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.calnotix.api.resources.ResourceId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceAccessImplTest {
    @Test
    void existsAndOpenReadTheClientResourceManager(@TempDir Path packs) throws Exception {
        // The id parsed below, calnotix:shaders/probe.txt, is expected to land on this
        // assets/namespace/path layout under the pack root.
        Path file = packs.resolve("assets/calnotix/shaders/probe.txt");
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[] {1, 2, 3});
        // The property is JVM-wide, so the prior value is kept for the finally block to put back.
        String previous = System.getProperty("calnotix.resourceDir");
        System.setProperty("calnotix.resourceDir", packs.toString());
        try {
            ResourceAccessImpl resources = new ResourceAccessImpl();
            ResourceId present = ResourceId.parse("calnotix:shaders/probe.txt");
            assertTrue(resources.exists(present));
            Optional<InputStream> stream = resources.open(present);
            try (InputStream in = stream.orElseThrow()) {
                assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
            }
            // Built with of(namespace, path) rather than parse, so both ways of making an id are
            // covered.
            ResourceId missing = ResourceId.of("calnotix", "shaders/missing.txt");
            assertFalse(resources.exists(missing));
            assertTrue(resources.open(missing).isEmpty());
        } finally {
            // An absent prior value is cleared instead of set, because System.setProperty rejects
            // a null value.
            if (previous == null) System.clearProperty("calnotix.resourceDir");
            else System.setProperty("calnotix.resourceDir", previous);
        }
    }
}
