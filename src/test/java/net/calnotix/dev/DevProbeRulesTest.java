/*
 * Tests the pure-logic rules of the development probes. These cover validation messages counted by
 * severity bits, evidence files that refuse to overwrite, the lifecycle contract's scenario
 * parsing, timeouts and progress checks, and render-state leak counting switched on by a system
 * property. They also cover the descriptor census and the create-optimization timing totals.
 * Several probes keep static counters, so tests either read a baseline first or call reset or
 * clear before asserting.
 */
package net.calnotix.dev;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.calnotix.compat.render.GuiItemRenderState;
import net.calnotix.compat.render.RenderStateSnapshot;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.shader.GraphicsPipeline;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the dev probes that are pure logic. */
class DevProbeRulesTest {
    @Test
    void validationProbeCountsBySeverityAndFiltersRelatedErrors() {
        // The counters are global, so these baselines keep the later checks independent of
        // messages recorded earlier.
        int errors = VulkanValidationProbe.errorCount();
        int warnings = VulkanValidationProbe.warningCount();
        int baseline = VulkanValidationProbe.messageCount();
        // 0x100 counts as a warning and 0x1000 as an error. 0x1100 has both bits but counts only
        // as an error, so warnings grow by 1 and errors by 3.
        VulkanValidationProbe.record(0x10, "VUID-info", "verbose");              // neither bit: dropped
        VulkanValidationProbe.record(0x100, "VUID-warn", "a warning");
        VulkanValidationProbe.record(0x1100, "VUID-vkCmdBeginRenderPass-framebuffer", "both bits: error");
        VulkanValidationProbe.record(0x1000, null, "Image used after use-after-free");
        VulkanValidationProbe.record(0x1000, "VUID-other", "unrelated error");
        assertEquals(warnings + 1, VulkanValidationProbe.warningCount());
        assertEquals(errors + 3, VulkanValidationProbe.errorCount());
        // The error count taken earlier serves as the baseline, and only errors after it are
        // counted. A baseline above the total gives 0, not a negative number.
        assertEquals(3, VulkanValidationProbe.errorCountSince(errors));
        assertEquals(0, VulkanValidationProbe.errorCountSince(Integer.MAX_VALUE));
        // This filter uses the message-count baseline. It keeps the framebuffer VUID and the
        // use-after-free text, formats each as "id: text", and writes <unnamed> for a null id.
        assertEquals(2, VulkanValidationProbe.attachmentOrLifetimeErrorCountSince(baseline));
        assertEquals(java.util.List.of("VUID-vkCmdBeginRenderPass-framebuffer: both bits: error",
                "<unnamed>: Image used after use-after-free"),
                VulkanValidationProbe.attachmentOrLifetimeErrorsSince(baseline));
    }

    @Test
    void evidenceFilesNeverOverwrite(@TempDir Path dir) throws Exception {
        Path target = dir.resolve("step_performance.json");
        // The first write creates the file. A second write to the same path throws and leaves the
        // old contents. Afterwards the directory holds only that one file.
        EvidenceFiles.writeString(target, "{\"a\":1}");
        assertThrows(FileAlreadyExistsException.class, () -> EvidenceFiles.writeString(target, "{}"));
        assertEquals("{\"a\":1}", Files.readString(target));
        try (var files = Files.list(dir)) {
            assertEquals(1, files.count(), "the pending file is removed");
        }
    }

    @Test
    void lifecycleContractRules() {
        // Scenario names are trimmed and accept aliases; an unknown or null name falls back to
        // FULL.
        assertEquals(LifecycleValidationContract.Scenario.RESOURCE_RELOAD, LifecycleValidationContract.parseScenario(" reload "));
        assertEquals(LifecycleValidationContract.Scenario.RECONNECT, LifecycleValidationContract.parseScenario("leave_reenter"));
        assertEquals(LifecycleValidationContract.Scenario.FULL, LifecycleValidationContract.parseScenario("typo"));
        assertEquals(LifecycleValidationContract.Scenario.FULL, LifecycleValidationContract.parseScenario(null));

        // Default timeouts differ by stage: 60 s for WAIT_TITLE and 45 s for GUI_CHAT. The
        // millisecond property overrides them, so 5000 ms becomes 5,000,000,000 ns.
        assertEquals(60_000_000_000L, LifecycleValidationContract.timeoutNanos(LifecycleValidationContract.Stage.WAIT_TITLE));
        assertEquals(45_000_000_000L, LifecycleValidationContract.timeoutNanos(LifecycleValidationContract.Stage.GUI_CHAT));
        System.setProperty("calnotix.devLifecycleStageTimeoutMs", "5000");
        try {
            assertEquals(5_000_000_000L, LifecycleValidationContract.timeoutNanos(LifecycleValidationContract.Stage.WAIT_WORLD));
        } finally {
            System.clearProperty("calnotix.devLifecycleStageTimeoutMs");
        }

        // Progress needs the counter to reach start plus the step. From 10 with step 3, 12 falls
        // short and 13 counts.
        assertFalse(LifecycleValidationContract.frameProgressed(10, 12, 3));
        assertTrue(LifecycleValidationContract.frameProgressed(10, 13, 3));
        assertFalse(LifecycleValidationContract.frameProgressed(10, 5, 1), "a counter behind the start is no progress");
        // The timeout check is inclusive: 50 elapsed against a limit of 50 has timed out, 49 has
        // not.
        assertTrue(LifecycleValidationContract.timedOut(100, 150, 50));
        assertFalse(LifecycleValidationContract.timedOut(100, 149, 50));

        // The WORLD expectation matches when no screen is open, given as a null class name.
        assertTrue(LifecycleValidationContract.screenMatches(LifecycleValidationContract.ScreenExpectation.WORLD, null));
        assertTrue(LifecycleValidationContract.screenMatches(LifecycleValidationContract.ScreenExpectation.OPTIONS,
                "net.calnotix.config.gui.VOptionScreen"));
        assertFalse(LifecycleValidationContract.screenMatches(LifecycleValidationContract.ScreenExpectation.PAUSE,
                "net.minecraft.client.gui.screens.ChatScreen"));
        assertTrue(LifecycleValidationContract.dimensionProbeCompletionIsTerminal(true,
                LifecycleValidationContract.Stage.COMPLETE.markerName()));
    }

    @Test
    void renderStateValidationCountsStackAndStateLeaks() {
        // With the property unset, checks count nothing, even while a boundary is open.
        RenderStateValidation.reset();
        GuiItemRenderState.Boundary off = GuiItemRenderState.begin(false);
        RenderStateValidation.checkStacks("HUD_ROOT");
        off.close();
        GuiItemRenderState.finishBatch();
        assertEquals(0, RenderStateValidation.stackLeakDetections() + RenderStateValidation.boundaryChecks(), "off by default");

        System.setProperty("calnotix.devRenderStateValidation", "true");
        try {
            GuiItemRenderState.Boundary boundary = GuiItemRenderState.begin(false);
            // Leaks are counted for the open boundary and for its pending deferred draw. The check
            // after finishBatch finds nothing, which gives exactly 2.
            RenderStateValidation.checkStacks("HUD_ROOT");        // still open
            boundary.close();                                      // restores the caller: a clean boundary
            RenderStateValidation.checkStacks("HUD_ROOT");        // its deferred draw is still pending
            GuiItemRenderState.finishBatch();
            RenderStateValidation.checkStacks("HUD_ROOT");
            assertEquals(2, RenderStateValidation.stackLeakDetections());
            assertEquals(0, RenderStateValidation.stateLeakDetections());

            VRenderSystem.disableBlend();
            RenderStateSnapshot.State before = RenderStateSnapshot.capture().state();
            VRenderSystem.enableBlend();
            // Blend enabled after a capture taken with blend off counts as one state leak.
            // boundaryChecks reaches 2, one of them from this call.
            RenderStateValidation.checkBoundary("SCREEN_ROOT", before);
            assertEquals(1, RenderStateValidation.stateLeakDetections());
            assertEquals(2, RenderStateValidation.boundaryChecks());
        } finally {
            System.clearProperty("calnotix.devRenderStateValidation");
            // Clears the property and turns blend off again, so later tests start from that state.
            VRenderSystem.disableBlend();
        }
    }

    @Test
    void descriptorCensusCountsEachStateOncePerFrame() {
        DescriptorCensus.clear();
        // Both pipelines share the name "terrain", so the census must tell them apart by object
        // identity.
        GraphicsPipeline terrain = new GraphicsPipeline("terrain");
        GraphicsPipeline sky = new GraphicsPipeline("terrain");
        // Entries are kept per pipeline and frame slot, which gives three here. observe is false
        // for a state already seen in the same frame, yet the first entry ends with 3 selections,
        // stages hud and world, and frames 7 and 8.
        assertTrue(DescriptorCensus.observe(terrain, 0, 7, "world"));
        assertFalse(DescriptorCensus.observe(terrain, 0, 7, "hud"), "same state in the same frame");
        assertTrue(DescriptorCensus.observe(terrain, 0, 8, "world"));
        assertTrue(DescriptorCensus.observe(terrain, 1, 8, "world"), "another frame slot is another state");
        assertTrue(DescriptorCensus.observe(sky, 0, 8, "world"), "pipelines are told apart by identity");
        assertEquals(3, DescriptorCensus.snapshot().size());
        DescriptorCensus.Entry first = DescriptorCensus.snapshot().iterator().next();
        assertEquals(3, first.selections);
        assertEquals(java.util.Set.of("hud", "world"), first.stages);
        assertEquals(java.util.Set.of(7, 8), first.frames);
    }

    @Test
    void createOptimizationTotalsIgnoreNegativeDurations() {
        CreateOptimizationPerfProbe.reset();
        CreateOptimizationPerfProbe.meshUpload(40);
        // The negative duration is left out, so meshUploadNs stays at 40; reset brings it back to
        // 0.
        CreateOptimizationPerfProbe.meshUpload(-15);
        CreateOptimizationPerfProbe.drawSubmit(5);
        assertEquals(40L, CreateOptimizationPerfProbe.snapshot().get("meshUploadNs"));
        // census is text that ends with the draw-submit total.
        assertTrue(CreateOptimizationPerfProbe.census().endsWith("drawSubmitNs=5"));
        CreateOptimizationPerfProbe.reset();
        assertEquals(0L, CreateOptimizationPerfProbe.snapshot().get("meshUploadNs"));
    }
}
