// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import java.util.function.Supplier;
public class EntityType<T extends Entity> {

    public static final EntityType<Pig> PIG = new EntityType<>(Pig::new);
    public static final EntityType<Wolf> WOLF = new EntityType<>(Wolf::new);

    private final Supplier<T> factory;

    public EntityType(Supplier<T> factory) {
        this.factory = factory;
    }

    /** A new entity of this type in the level, not yet added to it. */
    public T create(Level level) {
        T entity = factory.get();
        entity.setLevel(level);
        return entity;
    }
}
