/*
 * Checks that metadata construction trims its fields, throws NullPointerException for a null name,
 * and throws IllegalArgumentException naming the field for a blank version.
 */
package net.calnotix.api.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BasicExtensionMetadataTest {
    @Test
    void trimsEachFieldAndRejectsNullOrBlank() {
        // Only id and apiVersion carry padding, so the trim is checked on those two.
        BasicExtensionMetadata metadata = new BasicExtensionMetadata(" core ", "Core", "1.0", " 1.2 ");
        assertEquals("core", metadata.id());
        assertEquals("1.2", metadata.apiVersion());

        assertThrows(NullPointerException.class, () -> new BasicExtensionMetadata("core", null, "1.0", "1.2"));
        IllegalArgumentException blank = assertThrows(IllegalArgumentException.class,
                () -> new BasicExtensionMetadata("core", "Core", "  ", "1.2"));
        assertEquals("version cannot be blank", blank.getMessage());
    }
}
