// Stand-in for Forge 47's ModInfo (the loader, not rebuilt): built from a mods.toml entry.
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.Map;

import net.minecraftforge.forgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Takes the version text as given, so ${file.jarVersion} stays unreplaced, unlike Forge, which
 * fills it in from the mod jar.
 */
public class ModInfo implements IModInfo {
    private final String modId;
    private final String displayName;
    private final ArtifactVersion version;
    private final Map<String, Object> properties;

    public ModInfo(String modId, String displayName, String version, Map<String, Object> properties) {
        this.modId = modId;
        this.displayName = displayName == null ? modId : displayName;
        this.version = new DefaultArtifactVersion(version == null ? "1" : version);
        this.properties = Map.copyOf(properties);
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArtifactVersion getVersion() {
        return version;
    }

    @Override
    public Map<String, Object> getModProperties() {
        return properties;
    }
}
