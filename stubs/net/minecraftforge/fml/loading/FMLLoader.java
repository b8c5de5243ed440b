// Stand-in for Forge 47's FMLLoader (the loader, not rebuilt).
package net.minecraftforge.fml.loading;

public class FMLLoader {
    public static LoadingModList getLoadingModList() {
        return LoadingModList.get();
    }
}
