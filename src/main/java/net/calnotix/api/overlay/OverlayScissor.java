package net.calnotix.api.overlay;

/**
 * Clip rectangle in framebuffer pixels. The renderer clamps it to the framebuffer.
 *
 * @param x left pixel
 * @param y top pixel
 * @param width width in pixels
 * @param height height in pixels
 */
public record OverlayScissor(int x, int y, int width, int height) {
}
