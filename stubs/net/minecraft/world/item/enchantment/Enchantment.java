// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantment (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
