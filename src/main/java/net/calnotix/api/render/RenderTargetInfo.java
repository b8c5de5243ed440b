package net.calnotix.api.render;

/**
 * Size and format of a render target.
 */
public record RenderTargetInfo(int width, int height, String format, int samples) {
}
