package net.calnotix.api.overlay;

/**
 * Frame and window state handed to every overlay layer of a stage.
 *
 * @param framebufferWidth framebuffer width in pixels
 * @param framebufferHeight framebuffer height in pixels
 * @param screenWidth GUI-scaled width, the space instance positions are given in
 * @param screenHeight GUI-scaled height
 * @param guiScale GUI scale factor
 * @param partialTick partial tick of the frame
 * @param frameIndex frame number; every stage of one frame sees the same value
 * @param mouseX GUI-scaled mouse x, or {@code -1} on the HUD stage
 * @param mouseY GUI-scaled mouse y, or {@code -1} on the HUD stage
 */
public record OverlayRenderContext(
    int framebufferWidth,
    int framebufferHeight,
    int screenWidth,
    int screenHeight,
    float guiScale,
    float partialTick,
    long frameIndex,
    int mouseX,
    int mouseY
) {
}
