// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.ModelResourceLocation (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelResourceLocation extends ResourceLocation {
    private final String variant;

    public ModelResourceLocation(String namespace, String path, String variant) {
        super(namespace, path);
        this.variant = variant;
    }
}
