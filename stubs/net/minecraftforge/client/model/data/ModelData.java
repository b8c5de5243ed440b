// Stand-in for Forge 47's net.minecraftforge.client.model.data.ModelData (the host, not rebuilt): only what CalnoTix calls.
package net.minecraftforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
