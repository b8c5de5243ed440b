/*
 * Replaces TextureManager.tick so texture animation can be turned off by config: when
 * textureAnimations is false, no texture ticks and no layout transition runs. Otherwise every
 * tickable texture ticks, then SpriteUpdateUtil.transitionLayouts runs once after all of them.
 */
package net.calnotix.mixin.texture.update;

import java.util.Set;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.Tickable;
import net.calnotix.Initializer;
import net.calnotix.render.texture.SpriteUpdateUtil;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(TextureManager.class)
public abstract class MTextureManager {

    @Shadow @Final private Set<Tickable> tickableTextures;

    @Overwrite
    public void tick() {
        if (!Initializer.CONFIG.textureAnimations)
            return;

        for (Tickable tickable : tickableTextures)
            tickable.tick();

        SpriteUpdateUtil.transitionLayouts();
    }
}
