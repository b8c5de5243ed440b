// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.StateDefinition (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {

    private final O owner;
    private final Map<String, Property<?>> propertiesByName = new LinkedHashMap<>();

    public StateDefinition(O owner, Property<?>... properties) {
        this.owner = owner;
        for (Property<?> property : properties) {
            propertiesByName.put(property.getName(), property);
        }
    }

    /** The property of that name, or null. */
    public Property<?> getProperty(String name) {
        return propertiesByName.get(name);
    }
}
