// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.decoration.ArmorStand (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {

    public ArmorStand(Level level, double x, double y, double z) {
        this.setLevel(level);
        this.setPos(x, y, z);
    }
}
