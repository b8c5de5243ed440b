// Stand-in for Forge 47's ModFileInfo (the loader, not rebuilt): one mods.toml and its mods.
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.List;

public class ModFileInfo {
    private final List<ModInfo> mods;

    public ModFileInfo(List<ModInfo> mods) {
        this.mods = List.copyOf(mods);
    }

    public List<ModInfo> getMods() {
        return mods;
    }
}
