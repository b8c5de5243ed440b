// Stand-in for Forge 47's LoadingModList (the loader, not rebuilt). The loader's scan of mod jars
// is replaced by load(...), which reads the mods.toml files the host names with NightConfig's TOML
// parser, as Forge does.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

public class LoadingModList {
    private static LoadingModList instance;

    private final List<ModFileInfo> files;
    private final List<ModInfo> mods = new ArrayList<>();

    private LoadingModList(List<ModFileInfo> files) {
        this.files = files;
        files.forEach(file -> mods.addAll(file.getMods()));
    }

    public static LoadingModList get() {
        return instance;
    }

    /** The loader's part: reads each mods.toml and makes the result the loading mod list. */
    public static LoadingModList load(List<URL> modsTomls) throws IOException {
        List<ModFileInfo> files = new ArrayList<>();
        for (URL url : modsTomls) {
            try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Config toml = new TomlParser().parse(reader);
                List<ModInfo> mods = new ArrayList<>();
                for (Config mod : toml.<List<Config>>get("mods")) {
                    String modId = mod.get("modId");
                    Config properties = toml.get(List.of("modproperties", modId));
                    mods.add(new ModInfo(modId, mod.get("displayName"), mod.get("version"),
                            properties == null ? Map.of() : properties.valueMap()));
                }
                files.add(new ModFileInfo(mods));
            }
        }
        instance = new LoadingModList(files);
        return instance;
    }

    /** Matches the file whose first mod has this id, as a mod file is named after it. */
    public ModFileInfo getModFileById(String modId) {
        return files.stream()
                .filter(file -> !file.getMods().isEmpty() && modId.equals(file.getMods().get(0).getModId()))
                .findFirst().orElse(null);
    }

    public List<ModInfo> getMods() {
        return mods;
    }
}
