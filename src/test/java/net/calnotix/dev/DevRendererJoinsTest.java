/*
 * Drives the dev probes through real Vulkan renderer frames on the device. Vulkan and the renderer
 * are set up once in up and shared by all four tests, then torn down in down. The performance test
 * fills a small level, arms a named run and pumps beginFrame, setupRenderer and endFrame until the
 * probe reports completion, then reads the JSON report back from a temp directory. The other tests
 * check the GUI ownership audit, the depth-stencil format probe, and that a validation message
 * injected through debug utils is counted.
 */
package net.calnotix.dev;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import net.calnotix.render.chunk.WorldRenderer;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.Vulkan;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.EXTDebugUtils;
import org.lwjgl.vulkan.VkDebugUtilsMessengerCallbackDataEXT;

/** The dev probes as the renderer stand-in drives them on the real device. */
class DevRendererJoinsTest {
    static {
        // Read once when PerformanceProbe loads; each test class runs in its own JVM.
        System.setProperty("calnotix.devMode", "true");
        System.setProperty("calnotix.performance", "true");
        // Two warmup frames and three sampled frames feed the expected counts below: sampled
        // indices start at 2, and the run takes 2 + 3 + 6 = 11 frames.
        System.setProperty("calnotix.performance.warmup", "2");
        System.setProperty("calnotix.performance.frames", "3");
        System.setProperty("calnotix.performance.chunkDetail", "true");
    }

    @BeforeAll
    static void up() {
        // Runs once for the whole class, so every test shares one Vulkan instance and renderer;
        // Vulkan comes up before the renderer.
        Vulkan.initVulkan();
        Renderer.initRenderer();
    }

    @AfterAll
    static void down() {
        // Runs after the last test, tearing down what up created.
        Vulkan.cleanUp();
    }

    @Test
    void armedPerformanceRunCompletesThroughRendererFrames(@TempDir Path dir) throws Exception {
        // Points report output at this test's temp directory, where open_on_performance.json is
        // read back once the run completes.
        System.setProperty("calnotix.devPerformanceDir", dir.toString());
        Minecraft mc = Minecraft.getInstance();
        // Stone below y 16: of the 8 sections the renderer builds, the lower 4 are stone, the upper 4 air.
        mc.level = new ClientLevel() {
            @Override
            public BlockState getBlockState(BlockPos pos) {
                // Stone for every block below y 16 and air above, so each section is entirely one
                // or the other.
                return (pos.getY() < 16 ? Blocks.STONE : Blocks.AIR).defaultBlockState();
            }
        };
        WorldRenderer.init().setLevel(mc.level);
        // The three low bits of i give each corner of a 2×2×2 block of section coordinates exactly
        // once; for example, i = 5 (binary 101) gives (1, 0, 1).
        for (int i = 0; i < 8; i++) WorldRenderer.getInstance().setSectionResident(i & 1, i >> 1 & 1, i >> 2);
        // Sections are marked resident first so that this call queues all 8 of them for building.
        WorldRenderer.getInstance().allChanged();
        mc.player = new LocalPlayer();
        // setAccessible lets the test write the field directly, so the probe sees a single-player
        // server.
        var server = Minecraft.class.getDeclaredField("singleplayerServer");
        server.setAccessible(true);
        server.set(mc, new IntegratedServer());

        // The run name also prefixes the report file, giving open_on_performance.json.
        PerformanceProbe.arm("open_on");
        int frames = 0;
        // The 40-frame cap ends a run that never completes, so the assertion below fails instead
        // of the test hanging.
        while (!PerformanceProbe.complete() && frames < 40) {
            Renderer.getInstance().beginFrame();
            WorldRenderer.getInstance().setupRenderer();
            Renderer.getInstance().endFrame();
            frames++;
        }
        // warmup + samples + 6 frames; the sampled frames are retired as their slots come round again.
        assertTrue(PerformanceProbe.complete(), "run did not complete after " + frames + " frames");
        // The exact count pins the retirement delay: 2 warmup frames, 3 sampled frames, then 6
        // more before the last sample is retired.
        assertEquals(11, frames);
        JsonObject report = JsonParser.parseString(Files.readString(dir.resolve("open_on_performance.json"))).getAsJsonObject();
        JsonArray sampled = report.getAsJsonArray("frames");
        assertEquals(3, sampled.size());
        for (int i = 0; i < 3; i++) {
            JsonObject frame = sampled.get(i).getAsJsonObject();
            // Frames 0 and 1 are warmup, so the three sampled frames carry indices 2, 3 and 4.
            assertEquals(2 + i, frame.get("index").getAsInt());
            assertTrue(frame.get("gpuComplete").getAsBoolean());
            assertTrue(frame.get("cpuWallNs").getAsLong() > 0, "cpuEnd closes each frame");
        }
        // The chunk census holds the 8 section builds; stone and air sections differ in their block states.
        assertEquals(8, report.getAsJsonObject("chunkBuilds").getAsJsonArray("rebuild:false").size());
        JsonArray chunks = report.getAsJsonArray("chunkDetail");
        assertEquals(8, chunks.size());
        Set<String> populations = new HashSet<>();
        chunks.forEach(chunk -> populations.add(chunk.getAsJsonObject().get("populationDigest").getAsString()));
        // Eight digests collapse to two distinct values, one for the all-stone sections and one
        // for the all-air sections.
        assertEquals(2, populations.size());
    }

    @Test
    void guiFinalAuditRecordsThePresentedFrame(@TempDir Path dir) throws Exception {
        Minecraft.getInstance().level = new ClientLevel();
        System.setProperty("calnotix.dev.debugCameraSequenceKind", "gui_final");
        System.setProperty("calnotix.devDimensionGui", "true");
        // The finally clears both properties even if capture throws, so later tests in this JVM do
        // not see them.
        try {
            Renderer.getInstance().beginFrame();
            Renderer.getInstance().endFrame();
            GuiFinalAudit.capture(dir, "07_gui_overworld");
        } finally {
            System.clearProperty("calnotix.dev.debugCameraSequenceKind");
            System.clearProperty("calnotix.devDimensionGui");
        }
        JsonObject audit = JsonParser.parseString(Files.readString(dir.resolve("07_gui_overworld_ownership.json"))).getAsJsonObject();
        // The audit must name the frame that has just ended as the last one written to the world
        // image.
        assertEquals(Renderer.getInstance().getFrameSerial(), audit.get("lastWorldWriterFrame").getAsLong());
        assertEquals("stock_final_presented", audit.get("lastWorldWriter").getAsString());
    }

    @Test
    void depthStencilFormatChoicesCarryTheirRequiredFeatures() {
        // Throws when a format the selector calls supported lacks the attachment/sampling/transfer bits.
        DepthStencilFormatProbe.run();
    }

    @Test
    void validationMessagesReachTheProbe() {
        // The baseline makes the check relative, so errors raised earlier in this JVM do not
        // affect it.
        int errors = VulkanValidationProbe.errorCount();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // calloc zeroes the struct, and sType$Default sets its type; the strings live on the
            // stack frame and stay valid only until the try block ends, so the submit has to
            // happen inside it.
            VkDebugUtilsMessengerCallbackDataEXT data = VkDebugUtilsMessengerCallbackDataEXT.calloc(stack).sType$Default()
                    .pMessageIdName(stack.UTF8("VUID-test-stencil-attachment"))
                    .pMessage(stack.UTF8("injected"));
            // Error severity together with the validation type is what the probe counts as an
            // error.
            EXTDebugUtils.vkSubmitDebugUtilsMessageEXT(Vulkan.getInstance(),
                    EXTDebugUtils.VK_DEBUG_UTILS_MESSAGE_SEVERITY_ERROR_BIT_EXT,
                    EXTDebugUtils.VK_DEBUG_UTILS_MESSAGE_TYPE_VALIDATION_BIT_EXT, data);
        }
        assertEquals(errors + 1, VulkanValidationProbe.errorCount());
        // Each first occurrence is recorded as the message id, a colon and a space, then the
        // message text.
        assertTrue(VulkanValidationProbe.firstOccurrences().contains("VUID-test-stencil-attachment: injected"));
    }
}
