// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    /** Six pixels per character, a fixed-width approximation. */
    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    /** The whole text as one line. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        return List.of(FormattedCharSequence.EMPTY);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f matrix, MultiBufferSource buffer, Font.DisplayMode displayMode, int backgroundColor, int packedLightCoords) {
        return (int) x;
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
