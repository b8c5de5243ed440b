/*
 * Mixes into BiomeManager so it implements BiomeManagerExtended, letting callers read its private
 * final long field through a public getter.
 */
package net.calnotix.mixin.render.biome;

import net.minecraft.world.level.biome.BiomeManager;
import net.calnotix.interfaces.biome.BiomeManagerExtended;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(BiomeManager.class)
public class BiomeManagerM implements BiomeManagerExtended {

    /**
     * Shadow matches the target class's field by this exact name, so renaming it stops the mixin
     * from binding.
     */
    @Shadow @Final private long f_47863_;

    @Override
    public long getBiomeZoomSeed() {
        return this.f_47863_;
    }
}
