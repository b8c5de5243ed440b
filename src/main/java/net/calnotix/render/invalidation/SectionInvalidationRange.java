package net.calnotix.render.invalidation;

/**
 * Converts block coordinates into the inclusive box of 16-block render sections they touch.
 */
final class SectionInvalidationRange {
    private SectionInvalidationRange() {
    }

    /**
     * A changed block also changes the faces its neighbours show, so the block is widened by one
     * on every side, as area requests are. A block inside a section queues only that section; one
     * on a section border also queues the section next to it.
     */
    static Bounds forBlock(int x, int y, int z) {
        return forBlockRange(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1);
    }

    /**
     * Block coordinates are inclusive; sections are found with floorDiv, so -1 falls in section -1.
     */
    static Bounds forBlockRange(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return new Bounds(Math.floorDiv(minX, 16), Math.floorDiv(maxX, 16),
                Math.floorDiv(minY, 16), Math.floorDiv(maxY, 16),
                Math.floorDiv(minZ, 16), Math.floorDiv(maxZ, 16));
    }

    record Bounds(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        /**
         * Number of sections in the box; saturates at Long.MAX_VALUE instead of overflowing.
         */
        long size() {
            try {
                return Math.multiplyExact(Math.multiplyExact(
                        (long) maxX - minX + 1L, (long) maxY - minY + 1L), (long) maxZ - minZ + 1L);
            } catch (ArithmeticException overflow) {
                return Long.MAX_VALUE;
            }
        }
    }
}
