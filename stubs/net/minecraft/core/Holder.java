// Stand-in for Minecraft 1.20.1's net.minecraft.core.Holder (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;

        public Reference(ResourceKey<T> key) {
            this.key = key;
        }

        public ResourceKey<T> key() {
            return this.key;
        }
    }
}
