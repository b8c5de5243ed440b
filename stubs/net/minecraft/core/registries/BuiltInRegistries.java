// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.core.registries;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BuiltInRegistries {

    /** Answers every entity type with the default key, as the host's defaulted registry does for unknown ones. */
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>() {
        @Override
        public ResourceLocation getKey(EntityType<?> value) {
            return new ResourceLocation("minecraft", "pig");
        }
    };

    /**
     * Blocks nobody registered answer with the default key, as the host's defaulted registry does.
     */
    public static final Registry<Block> BLOCK = new Registry<>() {
        private final Map<Block, ResourceLocation> keys = new IdentityHashMap<>();

        @Override
        public ResourceLocation getKey(Block value) {
            return keys.getOrDefault(value, new ResourceLocation("minecraft", "air"));
        }

        @Override
        public Block get(ResourceLocation name) {
            for (Map.Entry<Block, ResourceLocation> entry : keys.entrySet()) {
                if (entry.getKey() != null && entry.getValue().equals(name)) {
                    return entry.getKey();
                }
            }
            return Blocks.AIR;
        }
    };

    /** Items nobody registered answer with the default key; a lookup of an unknown name finds none. */
    public static final Registry<Item> ITEM = new Registry<>() {
        @Override
        public ResourceLocation getKey(Item value) {
            return new ResourceLocation("minecraft", "air");
        }
    };
}
