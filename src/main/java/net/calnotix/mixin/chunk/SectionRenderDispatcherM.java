/*
 * Empty mixin on ChunkRenderDispatcher; it adds, replaces and injects nothing.
 */
package net.calnotix.mixin.chunk;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ChunkRenderDispatcher.class)
public class SectionRenderDispatcherM {
}
