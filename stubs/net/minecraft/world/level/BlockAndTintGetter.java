// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockAndTintGetter (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {

    float getShade(Direction direction, boolean shade);

    LevelLightEngine getLightEngine();

    int getBlockTint(BlockPos pos, ColorResolver colorResolver);
}
