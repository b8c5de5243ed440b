// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.Level;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.Vec3i;
import net.minecraft.core.BlockPos;
/**
 * Copies no blocks: fillFromWorld records only the size, and save returns the tag unwritten,
 * unlike Minecraft, which writes blocks and palette.
 */
public class StructureTemplate {

    private Vec3i size = new Vec3i(0, 0, 0);

    public void fillFromWorld(Level level, BlockPos origin, Vec3i size, boolean withEntities, Block toIgnore) {
        this.size = size;
    }

    public CompoundTag save(CompoundTag tag) {
        return tag;
    }

    public Vec3i getSize() {
        return size;
    }
}
