// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
    public float yBodyRotO;
    public float yHeadRotO;
    private float yBodyRot;
    private float yHeadRot;

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }
}
