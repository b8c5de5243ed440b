// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntityType (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
}
