package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Test fixture in place of Create's kinetic block entity, which the Create draw path reaches by name. */
public class KineticBlockEntity extends BlockEntity {
    public KineticBlockEntity(BlockPos pos) {
        super(pos);
    }
}
