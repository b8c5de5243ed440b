// Stand-in for Forge 47's IModInfo (the loader, not rebuilt): one [[mods]] entry of a mods.toml.
package net.minecraftforge.forgespi.language;

import java.util.Map;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    ArtifactVersion getVersion();

    Map<String, Object> getModProperties();
}
