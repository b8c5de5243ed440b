// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManager (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /**
     * Opens a resource; a missing one throws FileNotFoundException.
     */
    InputStream open(ResourceLocation location) throws IOException;

    /** The resource, or empty when it is missing. */
    default Optional<Resource> getResource(ResourceLocation location) {
        try {
            open(location).close();
        } catch (IOException missing) {
            return Optional.empty();
        }
        return Optional.of(new Resource(() -> open(location)));
    }
}
