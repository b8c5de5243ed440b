/*
 * Replaces Direction.getOpposite with a direct lookup of the opposite direction in the static
 * BY_3D_DATA array at this instance's oppositeIndex; the aliases let both shadows also bind under
 * the listed field names.
 */
package net.calnotix.mixin.chunk;

import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Direction.class)
public class DirectionMixin {
    @Shadow(aliases = "f_122346_") @Final
    private static Direction[] BY_3D_DATA;
    @Shadow(aliases = "f_122340_")
    @Final
    private int oppositeIndex;

    @Overwrite
    public Direction getOpposite() {
        return BY_3D_DATA[this.oppositeIndex];
    }
}
