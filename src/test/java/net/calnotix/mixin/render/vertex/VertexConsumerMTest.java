/*
 * Feeds one EAST-facing baked quad through the mixin interface's putBulkData and records the
 * values each 14-argument vertex call receives. The two runs differ only in the last flag: with it
 * the quad's own colour is multiplied in and its alpha kept, without it the colour starts white
 * and alpha is 1.
 */
package net.calnotix.mixin.render.vertex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

/** putBulkData transforms each baked vertex and writes it through the 14-argument vertex call. */
class VertexConsumerMTest {
    /** Collects every written vertex as its 14 values. */
    static class Recorder implements VertexConsumerM {
        final List<float[]> vertices = new ArrayList<>();

        @Override
        public void vertex(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v,
                           int overlay, int light, float normalX, float normalY, float normalZ) {
            // Overlay and light are stored as floats; the values here stay below 2^24, so float
            // holds them exactly.
            vertices.add(new float[]{x, y, z, red, green, blue, alpha, u, v, overlay, light, normalX, normalY, normalZ});
        }
    }

    @Test
    void bulkDataScalesQuadColourByBrightnessAndTintButNotAlpha() {
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            data[i * 8] = Float.floatToIntBits(i);
            // Red is the low byte: red 255, green 0, blue 255, alpha 0x33 (0.2).
            data[i * 8 + 3] = 0x33FF00FF;
            // Baked light 0x40 is in the block part only; u and v stay 0 and no baked normal is
            // set, so the EAST face normal (1, 0, 0) appears.
            data[i * 8 + 6] = 0x00000040;
        }
        BakedQuad quad = new BakedQuad(data, 0, Direction.EAST, true);
        PoseStack poseStack = new PoseStack();
        poseStack.translate(0.0F, 1.0F, 0.0F);
        float[] brightness = {0.5F, 1.0F, 1.0F, 1.0F};
        int[] lights = {0x00F00010, 0, 0, 0};

        Recorder withQuadColour = new Recorder();
        // Vertex 0: red 1 × brightness 0.5 × tint 1 = 0.5, blue 1 × 0.5 × 0.5 = 0.25, green stays
        // 0, and light 0x00F00010 merged with baked 0x40 gives 0x00F00040; vertex 1 has brightness
        // 1 and light 0, giving red 1, blue 0.5 and light 0x40.
        withQuadColour.putBulkData(poseStack.last(), quad, brightness, 1.0F, 1.0F, 0.5F, lights, 5, true);
        assertArrayEquals(new float[]{0, 1, 0, 0.5F, 0, 0.25F, 0.2F, 0, 0, 5, 0x00F00040, 1, 0, 0},
                withQuadColour.vertices.get(0), 1e-6F);
        assertArrayEquals(new float[]{1, 1, 0, 1, 0, 0.5F, 0.2F, 0, 0, 5, 0x40, 1, 0, 0},
                withQuadColour.vertices.get(1), 1e-6F);

        Recorder withoutQuadColour = new Recorder();
        withoutQuadColour.putBulkData(poseStack.last(), quad, brightness, 1.0F, 1.0F, 0.5F, lights, 5, false);
        assertArrayEquals(new float[]{0, 1, 0, 0.5F, 0.5F, 0.25F, 1, 0, 0, 5, 0x00F00040, 1, 0, 0},
                withoutQuadColour.vertices.get(0), 1e-6F);
    }
}
