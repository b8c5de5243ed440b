package net.calnotix.config;

/**
 * The mod's own settings, edited by the video settings screen.
 */
public class Config {
    /** Ambient occlusion is on when above zero. */
    public int ambientOcclusion = 1;
    public boolean textureAnimations = true;
}
