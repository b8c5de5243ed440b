// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceProvider (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {

    BufferedReader openAsReader(ResourceLocation location) throws IOException;
}
