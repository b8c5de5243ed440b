/*
 * Fills player inventory slots 9 to 16 with a fixed set of eight items and logs each one, provided
 * dev mode and screen capture are enabled and a player exists. If the inventory screen is open and
 * tooltip capture is enabled, it also moves the cursor to a fixed point in that screen.
 */
package net.calnotix.dev;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.calnotix.Initializer;

import org.lwjgl.glfw.GLFW;

public final class InventoryVisualFixture {
    private InventoryVisualFixture() {
    }

    public static void prepare(Minecraft minecraft) {
        if (!Boolean.getBoolean("calnotix.devMode")
                || !Boolean.getBoolean("calnotix.devScreenCapture")
                || minecraft.player == null) return;

        ItemStack enchanted = new ItemStack(Items.DIAMOND_SWORD);
        enchanted.enchant(Enchantments.SHARPNESS, 3);
        ItemStack[] fixture = {
                new ItemStack(Items.DIAMOND, 2),
                new ItemStack(Items.APPLE, 3),
                new ItemStack(Items.STONE),
                new ItemStack(Items.GLASS),
                enchanted,
                new ItemStack(Items.COMPASS),
                new ItemStack(Items.TRIDENT),
                new ItemStack(Items.SPYGLASS),
        };
        for (int i = 0; i < fixture.length; ++i) {
            // Index i lands in slot 9 + i, so the enchanted sword at index 4 goes to slot 13, the
            // slot named in the tooltip log below.
            int slot = 9 + i;
            minecraft.player.getInventory().setItem(slot, fixture[i]);
            Initializer.LOGGER.info("VISUAL_FIXTURE slot={} item={} count={}",
                    slot, BuiltInRegistries.ITEM.getKey(fixture[i].getItem()), fixture[i].getCount());
        }

        if (minecraft.screen instanceof InventoryScreen && Boolean.getBoolean("calnotix.devScreenCaptureTooltip")) {
            // The point is computed in GUI-scaled units, then multiplied by window width and
            // height over screen width and height before being passed to GLFW.
            double logicalX = (minecraft.screen.width - 176) / 2.0 + 8.0 + 72.0 + 8.0;
            double logicalY = (minecraft.screen.height - 166) / 2.0 + 84.0 + 8.0;
            GLFW.glfwSetCursorPos(minecraft.getWindow().getWindow(), logicalX * minecraft.getWindow().getWidth() / minecraft.screen.width,
                    logicalY * minecraft.getWindow().getHeight() / minecraft.screen.height);
            Initializer.LOGGER.info("VISUAL_FIXTURE_TOOLTIP slot=13 item=minecraft:diamond_sword");
        }
    }
}
