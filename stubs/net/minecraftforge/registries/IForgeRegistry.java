// Stand-in for Forge 47's IForgeRegistry (the loader, not rebuilt): only what CalnoTix uses.
package net.minecraftforge.registries;

public interface IForgeRegistry<V> {
}
