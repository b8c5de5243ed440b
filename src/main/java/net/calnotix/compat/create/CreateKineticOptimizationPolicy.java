/*
 * Decides whether the Create kinetic optimization runs this session by combining a system-property
 * mode, a detected environment and a session-wide circuit breaker. currentDecision builds a
 * RuntimeState once from mod detection, the Flywheel backend check, the OpenGL capability policy
 * and the renderer instance. It runs the pure evaluate function over that state and caches the
 * result in a volatile field, so later calls return it without locking. tripCircuitBreaker sets
 * the breaker flag and clears the cache, so the next currentDecision rebuilds the state and
 * evaluate reports RUNTIME_CIRCUIT_BREAKER. logDecision writes a log line only when the decision's
 * marker string changes.
 */
package net.calnotix.compat.create;

import java.util.Locale;
import java.util.Objects;

import net.calnotix.Initializer;
import net.calnotix.compat.CompatEnvironment;
import net.calnotix.compat.CompatModDetection;
import net.calnotix.compat.flywheel.FlywheelBackendPolicy;
import net.calnotix.compat.flywheel.FlywheelCompatAdapter;
import net.calnotix.compat.opengl.GlCapabilityPolicy;
import net.calnotix.vulkan.Renderer;

public final class CreateKineticOptimizationPolicy {
    /**
     * Read by configuredMode on each state rebuild; values are matched case-insensitively after
     * trimming.
     */
    public static final String PROPERTY = "calnotix.createKineticOptimization";

    /**
     * AUTO and ON enable under the same environment checks and differ only in the reason reported;
     * OFF stops before any check.
     */
    public enum Mode { AUTO, ON, OFF }

    /**
     * One disabling reason per check in evaluate, plus ENABLED_AUTO and ENABLED_FORCED for the two
     * enabled outcomes.
     */
    public enum Reason {
        DISABLED_BY_USER,
        ENABLED_AUTO,
        ENABLED_FORCED,
        CREATE_ABSENT,
        UNSUPPORTED_CREATE_VERSION,
        FLYWHEEL_ABSENT,
        UNSUPPORTED_FLYWHEEL_VERSION,
        DETECTION_FAILED,
        NATIVE_OPENGL_PRESENT,
        FLYWHEEL_BACKEND_UNSAFE,
        RENDERER_INACTIVE,
        RUNTIME_CIRCUIT_BREAKER
    }

    /**
     * Inputs to evaluate; supported() is the all-pass baseline, where nativeOpenGlAvailable is
     * false because its presence disables the optimization, and each with method returns a copy
     * with one component replaced.
     */
    public record Environment(boolean createLoaded, boolean createVersionSupported, boolean flywheelLoaded,
                              boolean flywheelVersionSupported, boolean detectionHealthy,
                              boolean nativeOpenGlAvailable, boolean flywheelBackendAllowed,
                              boolean rendererActive) {
        public static Environment supported() {
            return new Environment(true, true, true, true, true, false, true, true);
        }

        public Environment withCreateLoaded(boolean value) {
            return new Environment(value, createVersionSupported, flywheelLoaded, flywheelVersionSupported,
                    detectionHealthy, nativeOpenGlAvailable, flywheelBackendAllowed, rendererActive);
        }

        public Environment withCreateVersionSupported(boolean value) {
            return new Environment(createLoaded, value, flywheelLoaded, flywheelVersionSupported,
                    detectionHealthy, nativeOpenGlAvailable, flywheelBackendAllowed, rendererActive);
        }

        public Environment withFlywheelLoaded(boolean value) {
            return new Environment(createLoaded, createVersionSupported, value, flywheelVersionSupported,
                    detectionHealthy, nativeOpenGlAvailable, flywheelBackendAllowed, rendererActive);
        }

        public Environment withFlywheelVersionSupported(boolean value) {
            return new Environment(createLoaded, createVersionSupported, flywheelLoaded, value,
                    detectionHealthy, nativeOpenGlAvailable, flywheelBackendAllowed, rendererActive);
        }

        public Environment withDetectionHealthy(boolean value) {
            return new Environment(createLoaded, createVersionSupported, flywheelLoaded, flywheelVersionSupported,
                    value, nativeOpenGlAvailable, flywheelBackendAllowed, rendererActive);
        }

        public Environment withNativeOpenGlAvailable(boolean value) {
            return new Environment(createLoaded, createVersionSupported, flywheelLoaded, flywheelVersionSupported,
                    detectionHealthy, value, flywheelBackendAllowed, rendererActive);
        }

        public Environment withFlywheelBackendAllowed(boolean value) {
            return new Environment(createLoaded, createVersionSupported, flywheelLoaded, flywheelVersionSupported,
                    detectionHealthy, nativeOpenGlAvailable, value, rendererActive);
        }

        public Environment withRendererActive(boolean value) {
            return new Environment(createLoaded, createVersionSupported, flywheelLoaded, flywheelVersionSupported,
                    detectionHealthy, nativeOpenGlAvailable, flywheelBackendAllowed, value);
        }
    }

    /**
     * Outcome of evaluate: enabled is true only with ENABLED_AUTO or ENABLED_FORCED, and
     * configuredMode is the mode after null was mapped to OFF.
     */
    public record Decision(Mode configuredMode, boolean enabled, Reason reason) {}

    /**
     * Cached result of the last build; null means not yet built or cleared by tripCircuitBreaker.
     */
    private static volatile RuntimeState runtimeState;
    private static volatile boolean circuitBroken;
    /**
     * First reason passed to tripCircuitBreaker, with blank replaced by a default text; null until
     * the breaker trips.
     */
    private static volatile String circuitBreakerReason;
    /**
     * Last marker logged by logDecision, used to suppress repeated identical log lines.
     */
    private static volatile String lastPolicyMarker;
    /**
     * Limits the invalid-property warning to the first invalid read in the session.
     */
    private static boolean invalidValueWarningReported;

    private CreateKineticOptimizationPolicy() {
    }

    /**
     * Null maps to AUTO so an unset property behaves as automatic, while any unrecognized text
     * maps to OFF; for example " On " trims and lowercases to "on" and gives ON, and "yes" gives
     * OFF.
     */
    public static Mode parseMode(String value) {
        if (value == null) return Mode.AUTO;
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "auto" -> Mode.AUTO;
            case "on" -> Mode.ON;
            case "off" -> Mode.OFF;
            default -> Mode.OFF;
        };
    }

    /**
     * Accepts the same inputs parseMode recognizes, and null counts as valid so an unset property
     * triggers no warning.
     */
    public static boolean isValidModeValue(String value) {
        if (value == null) return true;
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "auto", "on", "off" -> true;
            default -> false;
        };
    }

    /**
     * Pure and ordered: the first failing check decides the reason. OFF wins over the breaker, and
     * the breaker wins over every environment check. With AUTO and
     * Environment.supported().withFlywheelLoaded(false).withNativeOpenGlAvailable(true), the
     * result is FLYWHEEL_ABSENT, because the Flywheel checks run before the OpenGL check. A null
     * mode counts as OFF.
     */
    public static Decision evaluate(Mode mode, Environment environment, boolean circuitBroken) {
        Mode configured = mode == null ? Mode.OFF : mode;
        if (configured == Mode.OFF) return new Decision(configured, false, Reason.DISABLED_BY_USER);
        if (circuitBroken) return new Decision(configured, false, Reason.RUNTIME_CIRCUIT_BREAKER);
        if (!environment.detectionHealthy()) return new Decision(configured, false, Reason.DETECTION_FAILED);
        if (!environment.createLoaded()) return new Decision(configured, false, Reason.CREATE_ABSENT);
        if (!environment.createVersionSupported()) {
            return new Decision(configured, false, Reason.UNSUPPORTED_CREATE_VERSION);
        }
        if (!environment.flywheelLoaded()) return new Decision(configured, false, Reason.FLYWHEEL_ABSENT);
        if (!environment.flywheelVersionSupported()) {
            return new Decision(configured, false, Reason.UNSUPPORTED_FLYWHEEL_VERSION);
        }
        if (environment.nativeOpenGlAvailable()) {
            return new Decision(configured, false, Reason.NATIVE_OPENGL_PRESENT);
        }
        if (!environment.flywheelBackendAllowed()) {
            return new Decision(configured, false, Reason.FLYWHEEL_BACKEND_UNSAFE);
        }
        if (!environment.rendererActive()) {
            return new Decision(configured, false, Reason.RENDERER_INACTIVE);
        }
        return new Decision(configured, true,
                configured == Mode.AUTO ? Reason.ENABLED_AUTO : Reason.ENABLED_FORCED);
    }

    /**
     * Double-checked caching. While the breaker is untripped, a built state is returned lock-free.
     * After a trip, every call takes the lock and re-evaluates, and logDecision suppresses
     * duplicate log lines.
     */
    public static Decision currentDecision() {
        RuntimeState cached = runtimeState;
        if (cached != null && !circuitBroken) return cached.decision;

        synchronized (CreateKineticOptimizationPolicy.class) {
            // Re-read under the lock so that only one thread runs detection when several arrive
            // with an empty cache.
            cached = runtimeState;
            if (cached == null) {
                CompatEnvironment detected = CompatModDetection.snapshot();
                // Placeholder values used when Flywheel is not inspected. In that case an earlier
                // check in evaluate (DETECTION_FAILED, FLYWHEEL_ABSENT or
                // UNSUPPORTED_FLYWHEEL_VERSION) already decides, so the false backendAllowed only
                // matters when the adapter throws or rejects the backend.
                String backend = "[not-observed]";
                boolean backendAllowed = false;
                if (detected.flywheelLoaded() && detected.flywheelVersionSupported()
                        && !detected.detectionFailed()) {
                    try {
                        backend = FlywheelCompatAdapter.currentBackendId();
                        backendAllowed = FlywheelBackendPolicy.isBackendAllowed(backend);
                    } catch (Throwable throwable) {
                        // On failure the backend stays disallowed, so AUTO falls back.
                        Initializer.LOGGER.warn(
                                "Create optimization could not inspect Flywheel backend; AUTO will fail safe",
                                throwable);
                    }
                }

                // The renderer state is sampled once, at build time. If Renderer.getInstance() is
                // still null at that point, the cached decision stays RENDERER_INACTIVE until
                // tripCircuitBreaker clears the cache.
                Environment environment = new Environment(
                        detected.createLoaded(),
                        detected.createVersionSupported(),
                        detected.flywheelLoaded(),
                        detected.flywheelVersionSupported(),
                        !detected.detectionFailed(),
                        GlCapabilityPolicy.nativeOpenGlAvailable(),
                        backendAllowed,
                        Renderer.getInstance() != null);
                // The property is read here, so a change to it takes effect only when the cache is
                // rebuilt.
                cached = new RuntimeState(detected, backend, environment,
                        evaluate(configuredMode(), environment, circuitBroken));
                runtimeState = cached;
            } else if (circuitBroken) {
                // Re-evaluate the cached environment with the circuit breaker tripped.
                cached = new RuntimeState(cached.detected, cached.backend, cached.environment,
                        evaluate(cached.decision.configuredMode(), cached.environment, true));
                runtimeState = cached;
            }
            // Runs on every locked path, including repeated re-evaluations after a trip; the
            // marker check keeps the log to one line per distinct outcome.
            logDecision(cached);
            return cached.decision;
        }
    }

    /**
     * Reads the property on each call and delegates the mapping to parseMode, so an invalid value
     * is warned about but still resolves to OFF.
     */
    public static Mode configuredMode() {
        String raw = System.getProperty(PROPERTY);
        if (!isValidModeValue(raw) && !invalidValueWarningReported) {
            invalidValueWarningReported = true;
            Initializer.LOGGER.warn("Invalid {}='{}'; using OFF for this session", PROPERTY, raw);
        }
        return parseMode(raw);
    }

    public static boolean effectiveEnabled() {
        return currentDecision().enabled();
    }

    public static Reason effectiveReason() {
        return currentDecision().reason();
    }

    public static boolean sessionCircuitBroken() {
        return circuitBroken;
    }

    /**
     * Idempotent: only the first trip records its reason and logs. Clearing runtimeState under the
     * lock means the next currentDecision rebuilds the state with the breaker set, and the
     * lock-free fast path is skipped from then on.
     */
    public static void tripCircuitBreaker(String reason, Throwable failure) {
        if (circuitBroken) return;
        synchronized (CreateKineticOptimizationPolicy.class) {
            if (circuitBroken) return;
            circuitBroken = true;
            circuitBreakerReason = reason == null || reason.isBlank()
                    ? "unexpected optimized-path failure" : reason;
            Initializer.LOGGER.warn(
                    "CREATE_KINETIC_OPTIMIZATION_DISABLED_FOR_SESSION reason={} ",
                    circuitBreakerReason, failure);
            runtimeState = null;
        }
    }

    public static String circuitBreakerReason() {
        return circuitBreakerReason;
    }

    /**
     * The marker joins mode, outcome, reason, detected versions, backend and the OpenGL flag, so
     * any change in these produces a new log line.
     */
    private static void logDecision(RuntimeState state) {
        String marker = state.decision.configuredMode() + "|" + state.decision.enabled() + "|"
                + state.decision.reason() + "|" + state.detected.createVersion() + "|"
                + state.detected.flywheelVersion() + "|" + state.backend + "|"
                + state.environment.nativeOpenGlAvailable();
        if (Objects.equals(lastPolicyMarker, marker)) return;
        lastPolicyMarker = marker;

        // The label distinguishes a user opt-out from a disable caused by a failed check.
        String effective = state.decision.enabled()
                ? "ENABLED"
                : state.decision.reason() == Reason.DISABLED_BY_USER ? "DISABLED_BY_USER" : "FALLBACK";
        Initializer.LOGGER.info(
                "CREATE_KINETIC_OPTIMIZATION_POLICY configured={} effective={} reason={} create={} "
                        + "flywheel={} flywheelBackend={} nativeOpenGl={} persistentMesh={} batching={}",
                state.decision.configuredMode(), effective, state.decision.reason(),
                state.detected.createVersion(), state.detected.flywheelVersion(), state.backend,
                state.environment.nativeOpenGlAvailable(), state.decision.enabled(),
                state.decision.enabled());
    }

    /**
     * Keeps the detection snapshot and backend id beside the decision, so logging and breaker
     * re-evaluation can reuse them without detecting again.
     */
    private record RuntimeState(CompatEnvironment detected, String backend, Environment environment,
                                Decision decision) {}
}
