// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.font.providers.BitmapProvider (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.font.providers;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.datafixers.util.Either;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class BitmapProvider implements GlyphProvider {
    private final NativeImage image;
    private final int[][] codepointGrid;

    BitmapProvider(NativeImage image, int[][] codepointGrid) {
        this.image = image;
        this.codepointGrid = codepointGrid;
    }

    @Override
    public void close() {
        this.image.close();
    }

    /**
     * The glyph sheet is read from textures/ under the file's namespace, as the host does.
     */
    public record Definition(ResourceLocation file, int height, int ascent, int[][] codepointGrid) implements GlyphProviderDefinition {
        @Override
        public Either<GlyphProviderDefinition.Loader, GlyphProviderDefinition.Reference> unpack() {
            return Either.left(this::load);
        }

        private GlyphProvider load(ResourceManager resourceManager) throws IOException {
            try (InputStream stream = resourceManager.open(this.file.withPrefix("textures/"))) {
                // Keeps the grid as given, while Minecraft measures each glyph's width from the
                // image at this step.
                return new BitmapProvider(NativeImage.read(stream), this.codepointGrid);
            }
        }
    }
}
