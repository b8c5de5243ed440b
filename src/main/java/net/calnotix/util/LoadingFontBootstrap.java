/*
 * Makes sure the font manager holds a default font set, which the loading overlay needs to draw
 * text. If the set is missing, one is built from the ascii.png bitmap using a 16×16 code-point
 * grid and added to the manager's map, so later calls take the early return. A failure is logged
 * only the first time, and the caller gets false.
 */
package net.calnotix.util;

import com.mojang.blaze3d.font.GlyphProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.providers.BitmapProvider;
import net.minecraft.client.gui.font.providers.GlyphProviderDefinition;
import net.minecraft.resources.ResourceLocation;
import net.calnotix.Initializer;
import net.calnotix.mixin.accessor.FontManagerAccessor;
import net.calnotix.mixin.accessor.MinecraftAccessor;

public final class LoadingFontBootstrap {
    /**
     * Built once, when the class loads, and reused for every bootstrap attempt.
     */
    private static final int[][] ASCII_GRID = calnotix$asciiGrid();
    /**
     * Keeps repeated failures from logging the same warning over and over.
     */
    private static boolean warned;

    private LoadingFontBootstrap() {
    }

    public static boolean ensureDefaultFont(Minecraft minecraft) {
        FontManagerAccessor fontManagerAccessor = (FontManagerAccessor) ((MinecraftAccessor) minecraft).calnotix$getFontManager();
        Map<ResourceLocation, FontSet> fontSets = fontManagerAccessor.calnotix$getFontSets();
        if (fontSets.containsKey(Minecraft.DEFAULT_FONT)) {
            return true;
        }

        try {
            // The glyph height is 8 and the ascent is 7; each grid cell maps to one glyph on the
            // bitmap sheet.
            BitmapProvider.Definition definition = new BitmapProvider.Definition(
                    new ResourceLocation("minecraft", "font/ascii.png"),
                    8,
                    7,
                    ASCII_GRID);
            // If unpack does not yield a loader, orElseThrow throws a runtime exception, and the
            // catch below turns that into a false return.
            GlyphProviderDefinition.Loader loader = definition.unpack().left().orElseThrow();
            GlyphProvider provider = loader.load(minecraft.getResourceManager());
            FontSet fontSet = new FontSet(minecraft.getTextureManager(), Minecraft.DEFAULT_FONT);
            fontSet.reload(List.of(provider));
            // Putting the set straight into the manager's own map makes the next call see the
            // default font and return at once.
            fontSets.put(Minecraft.DEFAULT_FONT, fontSet);
            return true;
        } catch (IOException | RuntimeException exception) {
            if (!warned) {
                warned = true;
                Initializer.LOGGER.warn("Unable to bootstrap Minecraft default font for loading overlay", exception);
            }
            return false;
        }
    }

    private static int[][] calnotix$asciiGrid() {
        int[][] grid = new int[16][16];
        for (int row = 0; row < grid.length; row++) {
            for (int column = 0; column < grid[row].length; column++) {
                // The cells run in row-major order, so row 2, column 1 holds 2*16+1 = 33.
                grid[row][column] = row * 16 + column;
            }
        }
        return grid;
    }
}
