/*
 * Mixin accessor for Minecraft's private fontManager field; its result can be cast to
 * FontManagerAccessor to reach the font sets.
 */
package net.calnotix.mixin.accessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.FontManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MinecraftAccessor {
    @Accessor("fontManager")
    FontManager calnotix$getFontManager();
}
