/*
 * Runs LoadingFontBootstrap.ensureDefaultFont against Minecraft and FontManager subclasses that
 * supply what the two accessor mixins would: the font-set map and a resource manager backed by an
 * in-memory map that records each location it is asked for. With a blank 128x128 PNG at
 * minecraft:textures/font/ascii.png the call returns true, opens only that sheet and stores a font
 * set named Minecraft.DEFAULT_FONT; a second call opens nothing more. Without the sheet it returns
 * false and the map gains no DEFAULT_FONT entry.
 */
package net.calnotix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.calnotix.mixin.accessor.FontManagerAccessor;
import net.calnotix.mixin.accessor.MinecraftAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import org.junit.jupiter.api.Test;

class LoadingFontBootstrapTest {

    /** What the two accessor mixins add to the host classes. */
    static final class Fonts extends FontManager implements FontManagerAccessor {
        final Map<ResourceLocation, FontSet> fontSets = new HashMap<>();

        @Override
        public Map<ResourceLocation, FontSet> calnotix$getFontSets() { return fontSets; }
    }

    static final class Game extends Minecraft implements MinecraftAccessor {
        final Fonts fonts = new Fonts();
        /**
         * Each location requested, in order and including failed ones; the tests use it to prove
         * the sheet is read once and nothing else is read.
         */
        final List<ResourceLocation> opened = new ArrayList<>();
        /**
         * The only resources the fake manager can serve, keyed by location.
         */
        final Map<ResourceLocation, byte[]> resources = new HashMap<>();

        @Override
        public FontManager calnotix$getFontManager() { return fonts; }

        @Override
        public ResourceManager getResourceManager() {
            // A location with no bytes throws FileNotFoundException, which is the failure
            // missingBitmapLeavesNoFont depends on.
            return location -> {
                opened.add(location);
                byte[] bytes = resources.get(location);
                if (bytes == null) throw new FileNotFoundException(location.toString());
                return new ByteArrayInputStream(bytes);
            };
        }
    }

    @Test
    void buildsTheDefaultFontFromTheAsciiBitmapOnce() throws Exception {
        Game game = new Game();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank transparent image is enough, since the test checks that a font set is built, not
        // what its glyphs look like.
        ImageIO.write(new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB), "png", png);
        ResourceLocation sheet = new ResourceLocation("minecraft", "textures/font/ascii.png");
        game.resources.put(sheet, png.toByteArray());

        assertTrue(LoadingFontBootstrap.ensureDefaultFont(game));
        assertEquals(List.of(sheet), game.opened);
        assertEquals(Minecraft.DEFAULT_FONT, game.fonts.fontSets.get(Minecraft.DEFAULT_FONT).name());

        // The second call still succeeds but must not open the sheet again, so the existing font
        // set is kept.
        assertTrue(LoadingFontBootstrap.ensureDefaultFont(game));
        assertEquals(1, game.opened.size());
    }

    @Test
    void missingBitmapLeavesNoFont() {
        Game game = new Game();
        // With no sheet to read the call reports false rather than throwing.
        assertFalse(LoadingFontBootstrap.ensureDefaultFont(game));
        assertFalse(game.fonts.fontSets.containsKey(Minecraft.DEFAULT_FONT));
    }
}
