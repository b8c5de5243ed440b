// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Wolf (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Mob;

public class Wolf extends Mob {
}
