// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.Property (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Optional;
import java.util.List;

public abstract class Property<T extends Comparable<T>> {

    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    /** Parses a value by its name; empty when the property does not allow it. */
    public Optional<T> getValue(String value) {
        for (T candidate : values) {
            if (candidate.toString().equals(value)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }
}
