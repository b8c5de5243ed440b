/*
 * Drives the Create water-wheel draw hook on a real Vulkan device for five frames and counts what
 * it does. Supported Create and Flywheel are declared, the renderer is started, and a client level
 * resolves block entities from the test's map. Each frame's block-entity pass calls the mixin's
 * private handler by reflection. Counters then give the draws cancelled, accepted and issued
 * instanced, and Vulkan is torn down in finally either way.
 */
package net.calnotix.compat.create;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlockEntity;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.calnotix.mixin.compatibility.CreateKineticRendererM;
import net.calnotix.render.chunk.WorldRenderer;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.Vulkan;
import net.createmod.catnip.render.ShadeSeparatingSuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** On the real Vulkan device, water wheels go through the kinetic pipelines built from the mod's shaders. */
class CreateKineticDrawPathTest {
    @TempDir
    Path dir;

    @Test
    void waterWheelsAreAcceptedAndDrawnInstancedOnceTheirMeshesAreUploaded() throws Exception {
        CreateKineticOptimizationPolicyTest.declareSupportedCreateAndFlywheel(dir);
        RenderSystem.initRenderThread();
        Vulkan.initVulkan();
        Renderer.initRenderer();
        try {
            // Four water wheels over two templates and one other kinetic block entity.
            Map<BlockEntity, Object> buffers = new LinkedHashMap<>();
            // Wheels take templates by i % 2, so each template gets two wheels: positions 0 and 2
            // on the first, 1 and 3 on the second.
            TemplateMesh[] templates = {new TemplateMesh(4), new TemplateMesh(8)};
            for (int i = 0; i < 4; i++) {
                buffers.put(new WaterWheelBlockEntity(new BlockPos(i, 0, 0)), new ShadeSeparatingSuperByteBuffer(templates[i % 2]));
            }
            // It is not a water wheel, and the counts below add up from the four wheels alone.
            buffers.put(new KineticBlockEntity(new BlockPos(9, 0, 0)), new ShadeSeparatingSuperByteBuffer(templates[0]));
            ClientLevel level = new ClientLevel() {
                @Override
                public BlockEntity getBlockEntity(BlockPos pos) {
                    // A linear search over the map's keys; a position with no entity gives null.
                    return buffers.keySet().stream().filter(entity -> entity.getBlockPos().equals(pos)).findFirst().orElse(null);
                }
            };
            // The entities and the client singleton share this level, so lookups from either side
            // reach the same map.
            buffers.keySet().forEach(entity -> entity.setLevel(level));
            Minecraft.getInstance().level = level;

            // Called where the mixin injects: at the head of Create's renderRotatingBuffer.
            Method handler = CreateKineticRendererM.class.getDeclaredMethod("calnotix$tryCreateDynamicDraw",
                    Object.class, Object.class, PoseStack.class, VertexConsumer.class, int.class, CallbackInfo.class);
            handler.setAccessible(true);
            // A one-element array lets the lambda add to the count.
            int[] cancelled = {0};
            WorldRenderer worldRenderer = WorldRenderer.init();
            for (int frame = 0; frame < 5; frame++) {
                Renderer.getInstance().beginFrame();
                worldRenderer.renderBlockEntities(() -> buffers.forEach((entity, buffer) -> {
                    // A fresh cancellable callback for each call, so each draw's cancellation is
                    // counted separately.
                    CallbackInfo ci = new CallbackInfo("renderRotatingBuffer", true);
                    try {
                        // The handler is static, so there is no receiver; the packed light puts
                        // 0xF0 in both its low and high 16 bits.
                        handler.invoke(null, entity, buffer, new PoseStack(), null, 0xF000F0, ci);
                    } catch (ReflectiveOperationException exception) {
                        throw new AssertionError(exception);
                    }
                    cancelled[0] += ci.isCancelled() ? 1 : 0;
                }));
                Renderer.getInstance().endFrame();
            }

            // The first frame uploads the two meshes and falls back; the next four draw each
            // template's two wheels with one instanced call.
            assertEquals(16, cancelled[0]);
            // Trace: four wheels over the four later frames give 16 accepted draws and 16 flushed
            // instances, and two templates over those four frames give 8 instanced calls.
            assertEquals(16, CreateDynamicObjectContract.acceptedDraws());
            assertEquals(16, CreateKineticBatchRenderer.instancesFlushed());
            assertEquals(8, CreateKineticBatchRenderer.instancedDraws());
        } finally {
            Vulkan.cleanUp();
        }
    }
}
