/*
 * Exposes `VertexFormat`'s private offset list and element list through the `VertexFormatMixed`
 * interface, giving callers direct indexed access without reflection.
 */
package net.calnotix.mixin.render.vertex;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

import net.calnotix.interfaces.VertexFormatMixed;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(VertexFormat.class)
public class VertexFormatMixin implements VertexFormatMixed {
    @Shadow @Final private IntList offsets;
    @Shadow @Final private ImmutableList<VertexFormatElement> elements;
    
    @Override
    public int getOffset(int i) {
        // Reads straight from the shadowed list with no range check of its own, so `i` must be a
        // valid element index.
        return this.offsets.getInt(i);
    }
    
    @Override
    public List<VertexFormatElement> getFastList() {
        // Returns the format's own immutable element list rather than a copy.
        return this.elements;
    }
}
