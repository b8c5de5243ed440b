package com.simibubi.create.content.kinetics.base;

import net.createmod.catnip.render.SuperByteBuffer;

/** Test fixture in place of Create's kinetic renderer: the rotation the Create draw path applies by reflection. */
public class KineticBlockEntityRenderer {
    public static SuperByteBuffer standardKineticRotationTransform(SuperByteBuffer buffer, KineticBlockEntity be, int light) {
        return buffer;
    }
}
