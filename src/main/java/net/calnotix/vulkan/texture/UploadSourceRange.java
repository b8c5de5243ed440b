/*
 * Computes how many bytes a strided pixel upload reads from its source, and checks a ByteBuffer's
 * remaining bytes against that count before the upload. requireAvailable delegates the arithmetic
 * to requiredBytes, so both throw IllegalArgumentException on the same bad arguments.
 */
package net.calnotix.vulkan.texture;

import java.nio.ByteBuffer;
import java.util.Objects;

public final class UploadSourceRange {
    private UploadSourceRange() {
    }

    /**
     * Counts bytes from the buffer start to the end of the last pixel read, not to the end of the
     * final row. For example, width 4, height 3, skipRows 2, skipPixels 1, rowLength 0 and 4 bytes
     * per pixel gives (9 + 12) * 4 = 84.
     */
    public static long requiredBytes(int width, int height, int skipRows, int skipPixels, int rowLength, int bytesPerPixel) {
        if (width < 0 || height < 0 || skipRows < 0 || skipPixels < 0 || bytesPerPixel <= 0) {
            throw new IllegalArgumentException("Invalid texture upload extent or pixel size");
        }

        // A row length of zero means rows are packed at the upload width.
        int rowPixels = rowLength == 0 ? width : rowLength;
        if (rowPixels < width) {
            throw new IllegalArgumentException("Upload row length is smaller than upload width");
        }
        // An empty extent needs no bytes, but it only returns 0 after the arguments have been
        // validated.
        if (width == 0 || height == 0) {
            return 0L;
        }

        // The exact arithmetic throws ArithmeticException instead of wrapping on very large
        // extents.
        long offsetPixels = Math.addExact(Math.multiplyExact((long) rowPixels, skipRows), skipPixels);
        long lastRowPixels = Math.addExact(Math.multiplyExact((long) rowPixels, height - 1L), width);
        return Math.multiplyExact(Math.addExact(offsetPixels, lastRowPixels), (long) bytesPerPixel);
    }

    public static void requireAvailable(
        ByteBuffer source,
        int width,
        int height,
        int skipRows,
        int skipPixels,
        int rowLength,
        int bytesPerPixel
    ) {
        Objects.requireNonNull(source, "source");
        long required = requiredBytes(width, height, skipRows, skipPixels, rowLength, bytesPerPixel);
        int available = source.remaining();
        if (required > available) {
            throw new IllegalArgumentException(
                "Insufficient upload source bytes: required " + required + ", remaining " + available
            );
        }
    }
}
