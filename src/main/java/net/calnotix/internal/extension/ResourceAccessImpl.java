/*
 * Resolves extension resource ids against the client's current resource manager, converting each
 * id to a ResourceLocation on every call.
 */
package net.calnotix.internal.extension;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.calnotix.api.resources.ResourceAccess;
import net.calnotix.api.resources.ResourceId;

final class ResourceAccessImpl implements ResourceAccess {
    @Override
    public boolean exists(ResourceId resource) {
        return Minecraft.getInstance().getResourceManager()
                .getResource(toLocation(resource)).isPresent();
    }

    @Override
    public Optional<InputStream> open(ResourceId resource) throws IOException {
        Optional<Resource> found = Minecraft.getInstance().getResourceManager()
                .getResource(toLocation(resource));
        if (found.isEmpty()) {
            return Optional.empty();
        }
        // The caller owns the returned stream and must close it; a missing resource gives an empty
        // result, while a failure to open a resource that exists propagates as IOException.
        return Optional.of(found.get().open());
    }

    private static ResourceLocation toLocation(ResourceId resource) {
        // Namespace and path are passed through unchanged.
        return new ResourceLocation(resource.namespace(), resource.path());
    }
}
