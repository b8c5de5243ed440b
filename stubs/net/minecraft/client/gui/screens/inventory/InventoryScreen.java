// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.InventoryScreen (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.entity.player.Player;

import net.minecraft.network.chat.Component;

import net.minecraft.client.gui.screens.Screen;

public class InventoryScreen extends Screen {
    public InventoryScreen(Player player) {
        super(Component.translatable("container.crafting"));
    }
}
