/*
 * Maps a GL internal format constant to a Semantic tag and an ordered array of Vulkan format
 * candidates, with the order fixed by each case below. translate is the only entry point; unknown
 * formats throw IllegalArgumentException instead of returning a default. FormatRequest copies the
 * array when built and again on each read, so neither the caller's array nor a returned array can
 * change a stored request.
 */
package net.calnotix.compat.opengl;

import org.lwjgl.vulkan.VK10;

/**
 * Pure semantic mapping from requested OpenGL internal formats to prioritized Vulkan formats.
 */
public final class GlFormatTranslator {
    /**
     * Every color format shares COLOR, while depth and stencil formats keep their size and layout
     * so hasDepth and hasStencil can answer from the tag.
     */
    public enum Semantic {
        COLOR,
        DEPTH,
        DEPTH16,
        DEPTH24,
        DEPTH32,
        DEPTH32F,
        STENCIL8,
        DEPTH24_STENCIL8,
        DEPTH32F_STENCIL8
    }

    public record FormatRequest(Semantic semantic, int[] preferredFormats) {
        public FormatRequest {
            // Copies the caller's array; a null array throws NullPointerException here.
            preferredFormats = preferredFormats.clone();
        }

        public int[] preferredFormats() {
            return this.preferredFormats.clone();
        }

        /**
         * Returns this, so it can guard a chained call, and throws only for COLOR.
         */
        public FormatRequest requireDepthOrStencil() {
            if (this.semantic == Semantic.COLOR) {
                throw new IllegalArgumentException("Color format is not a depth/stencil request");
            }
            return this;
        }

        public boolean isColor() {
            return this.semantic == Semantic.COLOR;
        }

        public boolean hasDepth() {
            // No default branch, so adding a Semantic constant stops compilation until it is
            // handled here.
            return switch (this.semantic) {
                case DEPTH, DEPTH16, DEPTH24, DEPTH32, DEPTH32F, DEPTH24_STENCIL8, DEPTH32F_STENCIL8 -> true;
                case COLOR, STENCIL8 -> false;
            };
        }

        public boolean hasStencil() {
            return this.semantic == Semantic.STENCIL8
                    || this.semantic == Semantic.DEPTH24_STENCIL8
                    || this.semantic == Semantic.DEPTH32F_STENCIL8;
        }
    }

    private GlFormatTranslator() {
    }

    public static FormatRequest translate(int glInternalFormat) {
        return switch (glInternalFormat) {
            // Every listed color format, including three-, two- and luminance-alpha formats, maps
            // to the single four-channel R8G8B8A8_UNORM candidate.
            case GL.GL_RGBA, GL.GL_RGBA8, GL.GL_RGB, GL.GL_RG, GL.GL_LUMINANCE_ALPHA ->
                    request(Semantic.COLOR,
                            VK10.VK_FORMAT_R8G8B8A8_UNORM);
            // The unsized depth request offers three candidates in turn: 32-bit float, then
            // combined 24-bit depth with stencil, then 16-bit.
            case GL.GL_DEPTH_COMPONENT -> request(Semantic.DEPTH,
                    VK10.VK_FORMAT_D32_SFLOAT, VK10.VK_FORMAT_D24_UNORM_S8_UINT,
                    VK10.VK_FORMAT_D16_UNORM);
            case GL.GL_DEPTH_COMPONENT16 -> request(Semantic.DEPTH16,
                    VK10.VK_FORMAT_D16_UNORM);
            case GL.GL_DEPTH_COMPONENT24 -> request(Semantic.DEPTH24,
                    VK10.VK_FORMAT_X8_D24_UNORM_PACK32, VK10.VK_FORMAT_D32_SFLOAT);
            case GL.GL_DEPTH_COMPONENT32 ->
                    request(Semantic.DEPTH32, VK10.VK_FORMAT_D32_SFLOAT);
            case GL.GL_DEPTH_COMPONENT32F ->
                    request(Semantic.DEPTH32F, VK10.VK_FORMAT_D32_SFLOAT);
            // Stencil-only may fall back to the two combined depth-stencil formats after S8_UINT.
            case GL.GL_STENCIL_INDEX8 ->
                    request(Semantic.STENCIL8, VK10.VK_FORMAT_S8_UINT, VK10.VK_FORMAT_D24_UNORM_S8_UINT,
                            VK10.VK_FORMAT_D32_SFLOAT_S8_UINT);
            case GL.GL_DEPTH24_STENCIL8 -> request(Semantic.DEPTH24_STENCIL8,
                    VK10.VK_FORMAT_D24_UNORM_S8_UINT, VK10.VK_FORMAT_D32_SFLOAT_S8_UINT);
            case GL.GL_DEPTH32F_STENCIL8 ->
                    request(Semantic.DEPTH32F_STENCIL8, VK10.VK_FORMAT_D32_SFLOAT_S8_UINT);
            default -> throw new IllegalArgumentException("Unsupported GL internal format: " + glInternalFormat);
        };
    }

    /**
     * Varargs collects the candidates in the order written, and FormatRequest then copies that
     * array.
     */
    private static FormatRequest request(Semantic semantic, int... formats) {
        return new FormatRequest(semantic, formats);
    }
}
