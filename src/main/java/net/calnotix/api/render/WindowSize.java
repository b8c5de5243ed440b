package net.calnotix.api.render;

/**
 * Window framebuffer size in pixels.
 */
public record WindowSize(int width, int height) {
}
