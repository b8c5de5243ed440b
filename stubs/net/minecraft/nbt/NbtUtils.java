// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtUtils (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.nbt;

import net.minecraft.core.BlockPos;
public class NbtUtils {

    public static CompoundTag writeBlockPos(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.putString("X", Integer.toString(pos.getX()));
        tag.putString("Y", Integer.toString(pos.getY()));
        tag.putString("Z", Integer.toString(pos.getZ()));
        return tag;
    }
}
