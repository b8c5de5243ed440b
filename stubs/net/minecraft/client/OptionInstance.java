// Stand-in for Minecraft 1.20.1's net.minecraft.client.OptionInstance (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client;

/** One option value. */
public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initialValue) {
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
