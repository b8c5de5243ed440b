/*
 * Writes content to a temporary file in the target's directory, then hard-links the target to it.
 * The temporary name is deleted afterwards, leaving only the target.
 */
package net.calnotix.dev;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class EvidenceFiles {
    private EvidenceFiles() {
    }

    public static void writeString(Path target, String content) throws IOException {
        Path temporary = Files.createTempFile(target.toAbsolutePath().getParent(), ".pending-", ".json");
        try {
            Files.writeString(temporary, content);
            publish(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    public static void publish(Path temporary, Path target) throws IOException {
        // Files.createLink throws when the target already exists, so an existing file is never
        // replaced.
        Files.createLink(target, temporary);
    }
}
