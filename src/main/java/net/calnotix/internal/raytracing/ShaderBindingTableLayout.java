package net.calnotix.internal.raytracing;

/**
 * Layout of the fixed shader binding table: one raygen, one miss and one triangle-hit record, each
 * region starting on the base alignment with a stride of the handle size rounded up to the handle
 * alignment. For handle 32 and base alignment 64 the regions sit at 0, 64 and 128 in a 192-byte
 * table.
 */
public final class ShaderBindingTableLayout {
    private ShaderBindingTableLayout() {
    }

    /**
     * Throws ArithmeticException when a size overflows.
     */
    public static Layout calculate(int handleSize, long handleAlignment, long baseAlignment) {
        long stride = align(handleSize, handleAlignment);
        long regionSpan = align(stride, baseAlignment);
        return new Layout(new Region(0L, stride, stride), new Region(regionSpan, stride, stride),
                new Region(Math.multiplyExact(regionSpan, 2L), stride, stride), Math.multiplyExact(regionSpan, 3L));
    }

    private static long align(long value, long alignment) {
        return Math.multiplyExact(Math.floorDiv(Math.addExact(value, alignment - 1L), alignment), alignment);
    }

    public record Layout(Region raygen, Region miss, Region triangleHit, long totalSize) {
    }

    /** Offsets are relative to the table's aligned base address. */
    public record Region(long offset, long stride, long size) {
    }
}
