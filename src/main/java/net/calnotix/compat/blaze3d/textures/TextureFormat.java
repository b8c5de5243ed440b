package net.calnotix.compat.blaze3d.textures;

/**
 * Texture formats with their size per pixel in bytes.
 */
public enum TextureFormat {
    RGBA8(4);

    private final int pixelSize;

    TextureFormat(int pixelSize) {
        this.pixelSize = pixelSize;
    }

    public int pixelSize() {
        return this.pixelSize;
    }
}
