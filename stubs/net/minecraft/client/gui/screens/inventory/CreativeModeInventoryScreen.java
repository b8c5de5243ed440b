// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.flag.FeatureFlagSet;

import net.minecraft.world.entity.player.Player;

import net.minecraft.network.chat.Component;

import net.minecraft.client.gui.screens.Screen;

public class CreativeModeInventoryScreen extends Screen {
    public CreativeModeInventoryScreen(Player player, FeatureFlagSet enabledFeatures, boolean displayOperatorCreativeTab) {
        super(Component.empty());
    }
}
