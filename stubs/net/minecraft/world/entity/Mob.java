// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.entity;

public class Mob extends LivingEntity {

    private boolean noAi;
    private boolean persistenceRequired;

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }
}
