// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Items (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.item;

/**
 * Each entry is a bare Item with no registry id or properties, unlike the game's items, so the
 * entries differ only by identity.
 */
public class Items {
    public static final Item ARROW = new Item();
    public static final Item CLOCK = new Item();
    public static final Item COMPASS = new Item();
    public static final Item COOKED_BEEF = new Item();
    public static final Item DIAMOND = new Item();
    public static final Item DIAMOND_PICKAXE = new Item();
    public static final Item DIAMOND_SWORD = new Item();
    public static final Item EMERALD = new Item();
    public static final Item ENDER_PEARL = new Item();
    public static final Item GLASS = new Item();
    public static final Item GOLDEN_APPLE = new Item();
    public static final Item GRASS_BLOCK = new Item();
    public static final Item IRON_INGOT = new Item();
    public static final Item LAPIS_LAZULI = new Item();
    public static final Item OAK_LOG = new Item();
    public static final Item REDSTONE = new Item();
    public static final Item SPYGLASS = new Item();
    public static final Item TORCH = new Item();
    public static final Item TRIDENT = new Item();
    public static final Item WATER_BUCKET = new Item();
    public static final Item WRITTEN_BOOK = new Item();

    public static final Item STONE = new Item();
    public static final Item APPLE = new Item();
}
