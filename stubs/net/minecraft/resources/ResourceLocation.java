// Stand-in for Minecraft 1.20.1's net.minecraft.resources.ResourceLocation (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * Neither constructor checks characters here, where Minecraft throws
     * ResourceLocationException. Because of this, tryBuild and tryParse return null only for a
     * null argument.
     */
    public ResourceLocation(String location) {
        int colon = location.indexOf(':');
        this.namespace = colon < 0 ? "minecraft" : location.substring(0, colon);
        this.path = colon < 0 ? location : location.substring(colon + 1);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    public static ResourceLocation tryBuild(String namespace, String path) {
        return namespace == null || path == null ? null : new ResourceLocation(namespace, path);
    }

    public static ResourceLocation tryParse(String location) {
        return location == null ? null : new ResourceLocation(location);
    }

    public ResourceLocation withPrefix(String prefix) {
        return new ResourceLocation(this.namespace, prefix + this.path);
    }
}
