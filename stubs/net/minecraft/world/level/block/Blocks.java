// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.block;

/**
 * Only the leaves, slab and bed get subclasses; water, chest, sign, banner and the rest are plain
 * Block, unlike in the game.
 */
public class Blocks {
    public static final Block AIR = new Block();

    public static final Block STONE = new Block();
    public static final Block BIRCH_PLANKS = new Block();
    public static final Block WATER = new Block();
    public static final Block OAK_LOG = new Block();
    public static final Block OAK_LEAVES = new LeavesBlock();
    public static final Block GLASS = new Block();
    public static final Block CHEST = new Block();
    public static final Block ICE = new Block();
    public static final Block QUARTZ_BLOCK = new Block();

    public static final Block BIRCH_LEAVES = new LeavesBlock();
    public static final Block SPRUCE_LEAVES = new LeavesBlock();
    public static final Block OAK_SLAB = new SlabBlock();
    public static final Block OAK_SIGN = new Block();
    public static final Block RED_BANNER = new Block();
    public static final Block RED_BED = new BedBlock();
    public static final Block IRON_BLOCK = new Block();
    public static final Block GOLD_BLOCK = new Block();
    public static final Block REDSTONE_BLOCK = new Block();
    public static final Block BEACON = new Block();
}
