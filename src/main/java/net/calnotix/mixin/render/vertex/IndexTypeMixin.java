/*
 * Chooses 16-bit indices up to 65536 and 32-bit indices above that. For example, 65536 gives SHORT
 * and 65537 gives INT.
 */
package net.calnotix.mixin.render.vertex;

import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(VertexFormat.IndexType.class)
public class IndexTypeMixin {

    @Overwrite
    public static VertexFormat.IndexType least(int number) {
        return number > 65536 ? VertexFormat.IndexType.INT : VertexFormat.IndexType.SHORT;
    }
}
