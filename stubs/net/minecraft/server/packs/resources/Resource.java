// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.Resource (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(IoSupplier<InputStream> streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    /** Opens a new stream; the caller closes it. */
    public InputStream open() throws IOException {
        return streamSupplier.get();
    }
}
