/*
 * Renders a small two-quad model through the block-model mixin and inspects what the vertex
 * consumer receives. An ExtendedVertexBuilder gets packed vertices with colour, light, position
 * and normal worked out per vertex; a plain consumer gets one bulk call per quad; a model that is
 * also a BlockStateModel takes the FRAPI route even with an extended builder. A last case drives
 * the dispatcher's single-block hook with stubbed block colours and a stubbed model renderer to
 * check the tint it passes on. Recorders keep calls as strings, so each case compares exact text.
 */
package net.calnotix.mixin.render.frapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import net.calnotix.compat.minecraft.client.renderer.block.model.BlockStateModel;
import net.calnotix.compat.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.calnotix.interfaces.ExtendedVertexBuilder;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Block models reach the vertex consumer through the packed path, the bulk fallback or FRAPI. */
class BlockModelRendererMTest {
    /** Vertex colour ABGR 0xFF00FFFF (red and green full), baked light 0x00200080, no baked normal. */
    private static BakedQuad quad(int tintIndex) {
        // Eight ints per vertex: x at offset 0 with y and z left 0, colour at 3, u and v at 4 and
        // 5, baked light at 6; offset 7, the baked normal, stays 0, so the face normal is used.
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            // Vertex i sits at x = i, so after the (1, 2, 3) translation vertex 0 is at x 1 and
            // vertex 3 at x 4.
            data[i * 8] = Float.floatToIntBits(i);
            data[i * 8 + 3] = 0xFF00FFFF;
            data[i * 8 + 4] = Float.floatToIntBits(0.25F);
            data[i * 8 + 5] = Float.floatToIntBits(0.75F);
            data[i * 8 + 6] = 0x00200080;
        }
        // Tint index 0 marks a quad as tinted and -1 as untinted.
        return new BakedQuad(data, tintIndex, Direction.UP, true);
    }

    /** A tinted quad on the UP face and an untinted unculled one. */
    static class Model implements BakedModel {
        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            // UP gives the tinted quad, null (unculled) the untinted one and every other side
            // nothing, so one render yields exactly two quads, eight vertices.
            return side == Direction.UP ? List.of(quad(0)) : side == null ? List.of(quad(-1)) : List.of();
        }

        @Override
        public boolean isGui3d() {
            return false;
        }

        @Override
        public boolean isCustomRenderer() {
            return false;
        }
    }

    /**
     * Same quads as Model; implementing BlockStateModel is what sends it down the FRAPI path.
     */
    static class FrapiModel extends Model implements BlockStateModel {
        @Override
        public ChunkSectionLayer getRenderLayer(BlockState state) {
            return ChunkSectionLayer.SOLID;
        }
    }

    /** Records bulk calls as text; the extended form also records packed vertices. */
    static class Recorder implements VertexConsumer {
        final List<String> calls = new ArrayList<>();

        @Override
        public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, int light, int overlay) {
            calls.add("bulk " + r + " " + g + " " + b);
        }

        @Override public VertexConsumer vertex(double x, double y, double z) { return this; }
        @Override public VertexConsumer color(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer uv(float u, float v) { return this; }
        @Override public VertexConsumer overlayCoords(int u, int v) { return this; }
        @Override public VertexConsumer uv2(int u, int v) { return this; }
        @Override public VertexConsumer normal(float x, float y, float z) { return this; }
        @Override public void endVertex() { }
    }

    /**
     * Colour, light and normal are printed as eight hex digits so they can be compared byte by
     * byte.
     */
    static class ExtendedRecorder extends Recorder implements ExtendedVertexBuilder {
        @Override
        public void vertex(float x, float y, float z, int color, float u, float v, int overlay, int light, int normal) {
            calls.add(String.format("v %s %s %s %08X %s %s %d %08X %08X", x, y, z, color, u, v, overlay, light, normal));
        }
    }

    private static List<String> render(Recorder consumer, BakedModel model) {
        PoseStack poseStack = new PoseStack();
        poseStack.translate(1.0F, 2.0F, 3.0F);
        // The empty anonymous subclass instantiates the mixin class; state is null, tint is red 1,
        // green 0, blue 2, light 0x00F00010 and overlay 7.
        new BlockModelRendererM() { }.renderModel(poseStack.last(), consumer, null, model, 1.0F, 0.0F, 2.0F, 0x00F00010, 7);
        return consumer.calls;
    }

    @Test
    void extendedBuilderGetsTransformedTintedPackedVertices() {
        List<String> calls = render(new ExtendedRecorder(), new Model());

        // Worked numbers for the tinted quad: ABGR FF00FFFF scaled by the tint gives red 255,
        // green 0, blue 0 (0 times 2), hence FF0000FF; light takes the larger sky part (F0 over
        // 20) and block part (80 over 10) of 0x00F00010 and 0x00200080, giving 00F00080; UP puts
        // 127 in the y byte, giving 00007F00.
        assertEquals(8, calls.size());
        // Tinted face quad first: green tinted away, blue clamped (nothing to scale), position
        // translated, lights merged per channel, the UP face normal packed as y = 127.
        assertEquals("v 1.0 2.0 3.0 FF0000FF 0.25 0.75 7 00F00080 00007F00", calls.get(0));
        assertEquals("v 4.0 2.0 3.0 FF0000FF 0.25 0.75 7 00F00080 00007F00", calls.get(3));
        // The untinted unculled quad keeps its colour.
        assertEquals("v 1.0 2.0 3.0 FF00FFFF 0.25 0.75 7 00F00080 00007F00", calls.get(4));
    }

    /**
     * On the plain path the blue tint of 2.0 becomes 1.0; on the FRAPI path it stays 2.0, and the
     * untinted quad is white on both.
     */
    @Test
    void plainConsumerFallsBackToBulkAndFrapiModelsGoThroughTheFrapiRenderer() {
        // Tint clamped to 0..1 on the tinted quad; white on the untinted one.
        assertEquals(List.of("bulk 1.0 0.0 1.0", "bulk 1.0 1.0 1.0"), render(new Recorder(), new Model()));
        // A FRAPI model skips the packed path even for an extended builder; its tint is not clamped.
        assertEquals(List.of("bulk 1.0 0.0 2.0", "bulk 1.0 1.0 1.0"), render(new ExtendedRecorder(), new FrapiModel()));
    }

    /**
     * Writes a field declared on BlockRenderManagerM, used to place stub block colours and a stub
     * model renderer in the dispatcher.
     */
    private static void set(Object target, String field, Object value) throws ReflectiveOperationException {
        Field declared = BlockRenderManagerM.class.getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(target, value);
    }

    @Test
    void singleNonFrapiBlockGetsTheBlockColourTint() throws Exception {
        List<String> calls = new ArrayList<>();
        // The dispatcher hands out a non-FRAPI model with a single solid render type, so the stub
        // renderer should be called once.
        BlockRenderManagerM dispatcher = new BlockRenderManagerM() {
            @Override
            public BakedModel getBlockModel(BlockState state) {
                return new Model() {
                    @Override
                    public List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) {
                        return List.of(RenderType.solid());
                    }
                };
            }
        };
        set(dispatcher, "blockColors", new BlockColors() {
            @Override
            public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
                return 0xFF0000;
            }
        });
        set(dispatcher, "modelRenderer", new ModelBlockRenderer() {
            @Override
            public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                    float red, float green, float blue, int light, int overlay, ModelData data, RenderType type) {
                calls.add(red + " " + green + " " + blue);
            }
        });
        // The private injector is found by its full parameter list, ending in the CallbackInfo the
        // mixin receives.
        Method render = BlockRenderManagerM.class.getDeclaredMethod("renderSingleBlockFrapi", BlockState.class,
                PoseStack.class, MultiBufferSource.class, int.class, int.class, ModelData.class, RenderType.class,
                CallbackInfo.class);
        render.setAccessible(true);

        // The buffer source returns a fresh plain recorder for any render type; light and overlay
        // are 0 and the render type argument is null.
        render.invoke(dispatcher, new Block().defaultBlockState(), new PoseStack(), (MultiBufferSource) type -> new Recorder(),
                0, 0, ModelData.EMPTY, null, new CallbackInfo("renderSingleBlock", true));

        // Block colour 0xFF0000 splits into red 1.0, green 0.0 and blue 0.0, which reach the model
        // renderer as its tint.
        assertEquals(List.of("1.0 0.0 0.0"), calls);
    }
}
