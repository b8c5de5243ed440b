/*
 * Uses reflection on Flywheel's GlCompat class and backend manager for two jobs: confirming that
 * Flywheel starts with null capabilities, no instancing, indirect or DSA support and a GLSL 150
 * fallback, and keeping its selected backend at the off backend. prepareBeforeProvider must run
 * first, while no semantic provider is installed and the window has no client API and no current
 * context; on success it records the environment and sets the prepared flag.
 * verifyProviderIsolation later re-reads the same GlCompat state once the provider and global
 * capabilities exist. enforceSelectedBackend reads the backend string and, if the policy rejects
 * it, overwrites the manager's backend field with its off value. Public methods synchronize on the
 * class and share counters of observations, allowed selections, forced fallbacks and policy
 * failures.
 */
package net.calnotix.compat.flywheel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.calnotix.Initializer;
import net.calnotix.compat.CompatEnvironment;
import net.calnotix.compat.opengl.GlCapabilityPolicy;
import net.calnotix.compat.opengl.GlCompatRuntime;
import net.calnotix.vulkan.VRenderSystem;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class FlywheelCompatAdapter {
    public static final String GL_COMPAT_CLASS = "dev.engine_room.flywheel.backend.gl.GlCompat";
    public static final String BACKEND_MANAGER_IMPL_CLASS = "dev.engine_room.flywheel.impl.BackendManagerImpl";
    private static final String BACKEND_MANAGER_GET_STRING = "getBackendString";

    /**
     * Set only by a prepareBeforeProvider call that passes every check; verifyProviderIsolation
     * refuses to run without it while Flywheel is loaded.
     */
    private static boolean prepared;
    /**
     * Stays null until observeEnvironment or prepareBeforeProvider stores one; while it is null or
     * reports Flywheel absent, the verify, enforce and currentBackendId paths return early.
     */
    private static CompatEnvironment environment;
    private static int backendSelectionsObserved;
    private static int allowedSelections;
    private static int forcedToOff;
    private static int policyFailures;
    /**
     * Placeholder returned by lastBackendId until a backend string has been read.
     */
    private static String lastBackendId = "[not-observed]";

    private FlywheelCompatAdapter() { }

    /**
     * Stores the environment without checks and without setting prepared, so if it reports
     * Flywheel loaded, a later verifyProviderIsolation throws unless prepareBeforeProvider has
     * succeeded.
     */
    public static synchronized void observeEnvironment(CompatEnvironment current) {
        environment = current;
    }

    public static synchronized void prepareBeforeProvider(CompatEnvironment detected) {
        // With Flywheel absent, the environment is recorded but prepared stays false; the later
        // checks then return early because flywheelLoaded is false.
        if (!detected.flywheelLoaded()) {
            environment = detected;
            return;
        }
        // This check and the two require calls below sit outside the try, so their exceptions do
        // not increment policyFailures.
        if (detected.detectionFailed() || !detected.flywheelVersionSupported()) {
            throw new FlywheelPolicyException("Flywheel version is not verified: "
                    + detected.flywheelVersion() + " (supported=1.0.5)");
        }
        requireProviderAbsent();
        requireNoNativeContext();
        try {
            // Passing true runs GlCompat's static initializers, so its static fields hold
            // Flywheel's startup values; readGlState itself loads the class without initializing
            // it.
            Class.forName(GL_COMPAT_CLASS, true, FlywheelCompatAdapter.class.getClassLoader());
            FlywheelGlState state = readGlState();
            require(state.capabilities == null,
                    "Flywheel GlCompat.CAPABILITIES was not null before provider installation");
            require(!state.supportsInstancing,
                    "Flywheel instancing support was enabled unexpectedly");
            require(!state.supportsIndirect,
                    "Flywheel indirect support was enabled unexpectedly");
            require(!state.supportsDsa,
                    "Flywheel DSA support was enabled unexpectedly");
            // readGlState has already mapped a raw "150" to "V150", so either spelling of the
            // field's string form passes.
            require("V150".equals(state.maxGlslVersion),
                    "Flywheel GLSL fallback was not V150: " + state.maxGlslVersion);
            // The environment and prepared are assigned only after every check passes, so a failed
            // bootstrap leaves prepared false.
            environment = detected;
            prepared = true;
            Initializer.LOGGER.info("CALNOTIX_FLYWHEEL_DETECTED createLoaded={} createVersion={} " +
                            "flywheelLoaded={} flywheelVersion={} supported=true",
                    detected.createLoaded(), detected.createVersion(),
                    detected.flywheelLoaded(), detected.flywheelVersion());
            Initializer.LOGGER.info("CALNOTIX_FLYWHEEL_GL_ISOLATION caps=null instancing=false " +
                            "indirect=false dsa=false glsl={} driver={}",
                    state.maxGlslVersion, state.driver);
        } catch (FlywheelPolicyException exception) {
            // Policy exceptions, including those wrapped by readGlState, are counted and rethrown
            // unchanged; any other throwable is counted and wrapped with this bootstrap message.
            policyFailures++;
            throw exception;
        } catch (Throwable throwable) {
            policyFailures++;
            throw new FlywheelPolicyException(
                    "Flywheel 1.0.5 compatibility bootstrap failed", throwable);
        }
    }

    /**
     * Expects GlCompatRuntime to report installed and LWJGL's GL.getCapabilities to be non-null,
     * while the GlCompat fields still hold the values checked at bootstrap.
     */
    public static synchronized void verifyProviderIsolation() {
        if (environment == null || !environment.flywheelLoaded()) {
            return;
        }
        if (!prepared) {
            throw new FlywheelPolicyException("Flywheel provider isolation was requested before bootstrap");
        }
        try {
            require(GlCompatRuntime.isInstalled(),
                    "semantic provider is not installed");
            require(GL.getCapabilities() != null,
                    "global GLCapabilities is absent after provider installation");
            FlywheelGlState state = readGlState();
            require(state.capabilities == null,
                    "Flywheel cached capabilities changed after provider installation");
            // The three flags share one message, so a failure does not say which flag changed.
            require(!state.supportsInstancing
                            && !state.supportsIndirect
                            && !state.supportsDsa,
                    "Flywheel support flags changed after provider installation");
            require("V150".equals(state.maxGlslVersion),
                    "Flywheel GLSL fallback changed after provider installation");
            Initializer.LOGGER.info("CALNOTIX_FLYWHEEL_CAPABILITY_ISOLATION_PASS " +
                            "globalCapsPresent=true flywheelCaps=null instancing=false " +
                            "indirect=false dsa=false glsl={}",
                    state.maxGlslVersion);
        } catch (FlywheelPolicyException exception) {
            policyFailures++;
            throw exception;
        } catch (Throwable throwable) {
            policyFailures++;
            throw new FlywheelPolicyException(
                    "Flywheel capability isolation verification failed", throwable);
        }
    }

    /**
     * Checks the backend Flywheel has selected and forces it to
     * {@code flywheel:off} if any other backend was chosen.
     */
    public static synchronized void enforceSelectedBackend() {
        if (environment == null || !environment.flywheelLoaded()) {
            return;
        }
        // The count rises on each call made while Flywheel is loaded, before the read, so a call
        // whose read throws still counts as an observation.
        backendSelectionsObserved++;
        String selected = readBackendId();
        lastBackendId = selected;
        // For example, "Flywheel:Off " normalizes to the off id and is allowed, while
        // "flywheel:instancing" is rejected and leads to setOffBackend.
        if (FlywheelBackendPolicy.isBackendAllowed(selected)) {
            allowedSelections++;
            Initializer.LOGGER.debug("CALNOTIX_FLYWHEEL_BACKEND_POLICY mode={} selected={} allowed=true",
                    FlywheelBackendPolicy.Mode.SAFE_FALLBACK, selected);
            return;
        }
        forcedToOff++;
        setOffBackend();
        // Set to the off id rather than read again, so lastBackendId holds the forced value while
        // the warning logs the rejected one.
        lastBackendId = FlywheelBackendPolicy.OFF_BACKEND_ID;
        Initializer.LOGGER.warn("CALNOTIX_FLYWHEEL_BACKEND_POLICY mode={} selected={} allowed=false " +
                        "forcedTo={}", FlywheelBackendPolicy.Mode.SAFE_FALLBACK, selected,
                FlywheelBackendPolicy.OFF_BACKEND_ID);
    }

    /**
     * Reads the backend string again on each call and caches it in lastBackendId; a reflection
     * failure surfaces as FlywheelPolicyException.
     */
    public static synchronized String currentBackendId() {
        if (environment == null || !environment.flywheelLoaded()) {
            return "[flywheel-absent]";
        }
        String selected = readBackendId();
        lastBackendId = selected;
        return selected;
    }

    public static synchronized boolean prepared() {
        return prepared;
    }

    /**
     * Returns false without touching GlCompat when there is no environment or Flywheel is absent.
     */
    public static synchronized boolean flywheelCapabilitiesNull() {
        return environment != null
                && environment.flywheelLoaded()
                && readGlState().capabilities == null;
    }

    /**
     * Unlike flywheelCapabilitiesNull, this getter and the three below do not check the
     * environment, so they throw FlywheelPolicyException when GlCompat cannot be reached.
     */
    public static synchronized boolean supportsInstancing() {
        return readGlState().supportsInstancing;
    }

    public static synchronized boolean supportsIndirect() {
        return readGlState().supportsIndirect;
    }

    public static synchronized boolean supportsDsa() {
        return readGlState().supportsDsa;
    }

    public static synchronized String maxGlslVersion() {
        return readGlState().maxGlslVersion;
    }

    public static synchronized String lastBackendId() {
        return lastBackendId;
    }

    public static synchronized int backendSelectionsObserved() {
        return backendSelectionsObserved;
    }

    public static synchronized int allowedSelections() {
        return allowedSelections;
    }

    public static synchronized int forcedToOff() {
        return forcedToOff;
    }

    public static synchronized int policyFailures() {
        return policyFailures;
    }

    private static void requireProviderAbsent() {
        // Fails if either the runtime flag or the capability policy flag reports a provider.
        if (GlCompatRuntime.isInstalled() || GlCapabilityPolicy.semanticGlProviderInstalled()) {
            throw new FlywheelPolicyException(
                    "Flywheel must initialize before the semantic provider");
        }
    }

    private static void requireNoNativeContext() {
        if (GlCapabilityPolicy.nativeOpenGlAvailable()) {
            throw new FlywheelPolicyException(
                    "nativeOpenGlAvailable became true during Flywheel bootstrap");
        }
        // A zero handle means no window exists; otherwise the window's client API attribute must
        // be GLFW_NO_API, meaning it was created without an OpenGL context.
        long window = VRenderSystem.windowHandle();
        if (window == 0L
                || GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_CLIENT_API) != GLFW.GLFW_NO_API) {
            throw new FlywheelPolicyException(
                    "Flywheel bootstrap requires a GLFW_NO_API window");
        }
        // A non-zero result means an OpenGL context is current on the calling thread.
        if (GLFW.glfwGetCurrentContext() != 0) {
            throw new FlywheelPolicyException(
                    "Flywheel bootstrap found a current native OpenGL context");
        }
    }

    /**
     * Loads GlCompat without running its initializers and snapshots six static fields; any
     * reflection error, including a missing field, becomes a FlywheelPolicyException.
     */
    private static FlywheelGlState readGlState() {
        try {
            Class<?> glCompatClass = Class.forName(
                    GL_COMPAT_CLASS,
                    false,
                    FlywheelCompatAdapter.class.getClassLoader());
            // A null MAX_GLSL_VERSION or DRIVER becomes the text "null" through String.valueOf,
            // which then fails the "V150" check.
            return new FlywheelGlState(
                    staticField(glCompatClass, "CAPABILITIES"),
                    booleanField(glCompatClass, "SUPPORTS_INSTANCING"),
                    booleanField(glCompatClass, "SUPPORTS_INDIRECT"),
                    booleanField(glCompatClass, "SUPPORTS_DSA"),
                    normalizeGlslVersion(String.valueOf(
                            staticField(glCompatClass, "MAX_GLSL_VERSION"))),
                    String.valueOf(staticField(glCompatClass, "DRIVER")));
        } catch (Throwable throwable) {
            throw new FlywheelPolicyException(
                    "Unable to inspect Flywheel GlCompat state", throwable);
        }
    }

    /**
     * Initializes BackendManagerImpl and invokes its static no-argument getBackendString; a null
     * result becomes "null", which the policy rejects.
     */
    private static String readBackendId() {
        try {
            Class<?> manager = Class.forName(
                    BACKEND_MANAGER_IMPL_CLASS,
                    true,
                    FlywheelCompatAdapter.class.getClassLoader());
            Method method = manager.getDeclaredMethod(BACKEND_MANAGER_GET_STRING);
            method.setAccessible(true);
            return String.valueOf(method.invoke(null));
        } catch (Throwable throwable) {
            throw new FlywheelPolicyException(
                    "Unable to inspect Flywheel selected backend", throwable);
        }
    }

    /**
     * Copies the manager's OFF_BACKEND static into its backend static, skipping the write when
     * both already refer to the same object.
     */
    private static void setOffBackend() {
        try {
            Class<?> manager = Class.forName(
                    BACKEND_MANAGER_IMPL_CLASS,
                    false,
                    FlywheelCompatAdapter.class.getClassLoader());
            Field backend = manager.getDeclaredField("backend");
            Field off = manager.getDeclaredField("OFF_BACKEND");
            backend.setAccessible(true);
            off.setAccessible(true);
            Object selected = backend.get(null);
            Object offBackend = off.get(null);
            if (selected != offBackend) {
                backend.set(null, offBackend);
            }
        } catch (Throwable throwable) {
            // This method counts the failure itself because enforceSelectedBackend has no catch of
            // its own.
            policyFailures++;
            throw new FlywheelPolicyException(
                    "Unable to enforce Flywheel safe fallback backend", throwable);
        }
    }

    private static Object staticField(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static boolean booleanField(Class<?> type, String name) throws ReflectiveOperationException {
        // Only a Boolean TRUE gives true; null or any other value reads as false.
        return Boolean.TRUE.equals(staticField(type, name));
    }

    private static String normalizeGlslVersion(String value) {
        // Only the bare "150" is rewritten; any other value, including "V150", passes unchanged.
        return "150".equals(value) ? "V150" : value;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new FlywheelPolicyException(message);
        }
    }

    /**
     * Snapshot of GlCompat fields taken on each read; each public getter builds a fresh one.
     */
    private record FlywheelGlState(
            Object capabilities,
            boolean supportsInstancing,
            boolean supportsIndirect,
            boolean supportsDsa,
            String maxGlslVersion,
            String driver
    ) { }

    /**
     * Unchecked, so the synchronized entry points can throw it without declaring it.
     */
    public static final class FlywheelPolicyException extends IllegalStateException {
        public FlywheelPolicyException(String message) {
            super(message);
        }

        public FlywheelPolicyException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
