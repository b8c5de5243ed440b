// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Inventory (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;

/** The 36 main slots; index 0 to 8 is the hotbar. */
public class Inventory extends SimpleContainer {
    public final Player player;

    public Inventory(Player player) {
        super(36);
        this.player = player;
    }

    public int selected;
}
