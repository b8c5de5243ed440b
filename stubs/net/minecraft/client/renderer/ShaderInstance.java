// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ShaderInstance (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer;

public class ShaderInstance implements AutoCloseable {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
