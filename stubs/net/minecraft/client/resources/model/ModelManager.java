// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.ModelManager (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private BakedModel missingModel;

    public BakedModel getModel(ModelResourceLocation location) {
        return this.bakedRegistry.getOrDefault(location, this.missingModel);
    }
}
