// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ItemModelShaper (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.ModelManager;

public class ItemModelShaper {
    private final ModelManager modelManager;

    public ItemModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public ModelManager getModelManager() {
        return this.modelManager;
    }
}
