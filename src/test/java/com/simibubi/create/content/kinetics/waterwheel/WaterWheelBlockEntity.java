package com.simibubi.create.content.kinetics.waterwheel;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;

/** Test fixture in place of Create's water wheel, the block entity the Create draw path takes. */
public class WaterWheelBlockEntity extends KineticBlockEntity {
    public WaterWheelBlockEntity(BlockPos pos) {
        super(pos);
    }
}
