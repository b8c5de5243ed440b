package net.calnotix.api.gpu;

/**
 * Managed color image formats.
 *
 * <p>Source pixels are row-major RGBA8 bytes: byte 0 is red, byte 1 is green, byte 2 is blue, and
 * byte 3 is alpha.</p>
 */
public enum GpuImageFormat {
  /** Unsigned normalized 8-bit-per-channel red, green, blue, and alpha. */
  RGBA8_UNORM
}
