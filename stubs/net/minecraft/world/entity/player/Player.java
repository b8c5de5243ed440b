// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);

    public Inventory getInventory() {
        return inventory;
    }

    private final Abilities abilities = new Abilities();

    public Abilities getAbilities() {
        return this.abilities;
    }

    public void onUpdateAbilities() {
    }
}
