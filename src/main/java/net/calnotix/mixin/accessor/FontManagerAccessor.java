/*
 * Mixin accessor that exposes FontManager's private fontSets map, keyed by ResourceLocation; to
 * read it, cast a FontManager to this interface.
 */
package net.calnotix.mixin.accessor;

import java.util.Map;

import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FontManager.class)
public interface FontManagerAccessor {
    @Accessor("fontSets")
    Map<ResourceLocation, FontSet> calnotix$getFontSets();
}
