/*
 * Tests the policy that decides whether the Create kinetic optimization runs. The first test
 * covers mode parsing and pure evaluation: forced modes override the environment, the breaker flag
 * comes first under AUTO, and otherwise fixed-order checks report the first failure. The second
 * shows the live session decision stays fixed once made and keeps the first breaker message. The
 * helper, shared with the draw-path test, declares the mod list and sets Flywheel's backend to
 * off.
 */
package net.calnotix.compat.create;

import static net.calnotix.compat.create.CreateKineticOptimizationPolicy.Mode.AUTO;
import static net.calnotix.compat.create.CreateKineticOptimizationPolicy.Mode.OFF;
import static net.calnotix.compat.create.CreateKineticOptimizationPolicy.Mode.ON;
import static net.calnotix.compat.create.CreateKineticOptimizationPolicy.Reason.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import dev.engine_room.flywheel.impl.BackendManagerImpl;
import net.calnotix.compat.CompatModDetection;
import net.calnotix.compat.create.CreateKineticOptimizationPolicy.Environment;
import net.calnotix.compat.create.CreateKineticOptimizationPolicy.Reason;
import net.calnotix.compat.flywheel.FlywheelCompatAdapter;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.Vulkan;
import net.minecraftforge.fml.loading.LoadingModList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateKineticOptimizationPolicyTest {
    @TempDir
    Path dir;

    @Test
    void theFirstFailingCheckNamesTheReason() {
        // Null falls back to AUTO, input is trimmed and matched without regard to case, and an
        // unknown word such as "yes" gives OFF.
        assertEquals(AUTO, CreateKineticOptimizationPolicy.parseMode(null));
        assertEquals(ON, CreateKineticOptimizationPolicy.parseMode(" On "));
        assertEquals(OFF, CreateKineticOptimizationPolicy.parseMode("yes"));
        assertEquals(ENABLED_FORCED, CreateKineticOptimizationPolicy.evaluate(ON, Environment.supported(), false).reason());
        // OFF reports the user even with the third argument, the breaker flag, set, so a user's
        // OFF outranks the breaker.
        assertEquals(DISABLED_BY_USER, CreateKineticOptimizationPolicy.evaluate(OFF, Environment.supported(), true).reason());

        // Everything fails; each check, once mended, hands the reason on to the next one.
        Environment environment = new Environment(false, false, false, false, false, true, false, false);
        // With the breaker set, AUTO reports it ahead of every environment check, all of which
        // fail here.
        assertEquals(RUNTIME_CIRCUIT_BREAKER, CreateKineticOptimizationPolicy.evaluate(AUTO, environment, true).reason());
        List<Map.Entry<Reason, UnaryOperator<Environment>>> order = List.of(
                Map.entry(DETECTION_FAILED, e -> e.withDetectionHealthy(true)),
                Map.entry(CREATE_ABSENT, e -> e.withCreateLoaded(true)),
                Map.entry(UNSUPPORTED_CREATE_VERSION, e -> e.withCreateVersionSupported(true)),
                Map.entry(FLYWHEEL_ABSENT, e -> e.withFlywheelLoaded(true)),
                Map.entry(UNSUPPORTED_FLYWHEEL_VERSION, e -> e.withFlywheelVersionSupported(true)),
                Map.entry(NATIVE_OPENGL_PRESENT, e -> e.withNativeOpenGlAvailable(false)),
                Map.entry(FLYWHEEL_BACKEND_UNSAFE, e -> e.withFlywheelBackendAllowed(true)),
                Map.entry(RENDERER_INACTIVE, e -> e.withRendererActive(true)));
        for (Map.Entry<Reason, UnaryOperator<Environment>> check : order) {
            CreateKineticOptimizationPolicy.Decision decision = CreateKineticOptimizationPolicy.evaluate(AUTO, environment, false);
            assertFalse(decision.enabled());
            assertEquals(check.getKey(), decision.reason());
            // Only the check just reported is mended, so the next pass must name the next entry;
            // native OpenGL fails while true, so its mend sets it false.
            environment = check.getValue().apply(environment);
        }
        // Once all eight are mended, AUTO enables with ENABLED_AUTO.
        assertEquals(new CreateKineticOptimizationPolicy.Decision(AUTO, true, ENABLED_AUTO),
                CreateKineticOptimizationPolicy.evaluate(AUTO, environment, false));
    }

    @Test
    void theSessionDecisionIsKeptUntilTheBreakerTripsForGood() throws Exception {
        declareSupportedCreateAndFlywheel(dir);
        Vulkan.initVulkan();
        Renderer.initRenderer();
        try {
            // The session decision comes from the environment the helper declared, with Flywheel's
            // backend off.
            assertEquals(ENABLED_AUTO, CreateKineticOptimizationPolicy.effectiveReason());

            // Decided once per session: a later backend change is not seen.
            BackendManagerImpl.backend = new BackendManagerImpl.Backend("flywheel:indirect");
            assertTrue(CreateKineticOptimizationPolicy.effectiveEnabled());

            CreateKineticOptimizationPolicy.tripCircuitBreaker("optimized water-wheel draw failure", new IllegalStateException());
            // A second trip with another message and no cause leaves the first message in place.
            CreateKineticOptimizationPolicy.tripCircuitBreaker("second failure", null);
            assertEquals(RUNTIME_CIRCUIT_BREAKER, CreateKineticOptimizationPolicy.effectiveReason());
            assertEquals("optimized water-wheel draw failure", CreateKineticOptimizationPolicy.circuitBreakerReason());
        } finally {
            Vulkan.cleanUp();
        }
    }

    /** Create 6.0.8 and Flywheel 1.0.5 in the mod list, Flywheel's backend off. */
    static void declareSupportedCreateAndFlywheel(Path dir) throws Exception {
        // Written under the temp directory so each test gets its own mod list; the helper's
        // declared versions are what the enabling cases run against.
        Path modsToml = dir.resolve("mods.toml");
        Files.writeString(modsToml, """
                [[mods]]
                modId="create"
                version="6.0.8"
                [[mods]]
                modId="flywheel"
                version="1.0.5"
                """);
        LoadingModList.load(List.of(modsToml.toUri().toURL()));
        // The adapter sees the detection snapshot only after the mod list is loaded, so Create and
        // Flywheel are present in it.
        FlywheelCompatAdapter.observeEnvironment(CompatModDetection.snapshot());
        // Set after observing, so a backend left behind by another test is replaced with off
        // before the policy decides.
        BackendManagerImpl.backend = BackendManagerImpl.OFF_BACKEND;
    }
}
