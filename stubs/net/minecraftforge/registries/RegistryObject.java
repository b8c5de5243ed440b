// Stand-in for Forge 47's RegistryObject (the loader, not rebuilt): only what CalnoTix uses.
package net.minecraftforge.registries;

public class RegistryObject<T> {
    T value;

    public T get() {
        if (value == null) {
            throw new NullPointerException("Registry Object not present");
        }
        return value;
    }
}
