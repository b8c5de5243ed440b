package net.calnotix.mixin.compatibility.sinytra;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Exposes the Forge scrambled name {@code m_135782_()} as an alias for the Mojang
 * {@link ResourceKey#location()} accessor.
 */
@Mixin(ResourceKey.class)
public abstract class ResourceKeyLocationAliasMixin {

    public ResourceLocation m_135782_() {
        // Delegates through a cast to the target type, because the mixin class itself declares no
        // location().
        return ((ResourceKey<?>) (Object) this).location();
    }

}
