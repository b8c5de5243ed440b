// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.font.providers.GlyphProviderDefinition (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.font.providers;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.datafixers.util.Either;

import java.io.IOException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public interface GlyphProviderDefinition {
    Either<Loader, Reference> unpack();

    interface Loader {
        GlyphProvider load(ResourceManager resourceManager) throws IOException;
    }

    record Reference(ResourceLocation id) {
    }
}
