/*
 * Installs and removes a LWJGL function provider that serves OpenGL calls through
 * SemanticGlFunctionProvider, while no native GL context is current. installAccordingToPolicy
 * picks an activation mode from system properties, snapshots detected mods, and gates on the
 * Flywheel version and policy. It then calls install and calls shutdown if anything throws.
 * install and shutdown act on the render thread; they swap LWJGL's global function provider and
 * capabilities and keep the GlCapabilityPolicy flags in step. All state is static, and
 * lifecycleCheckpoint logs a snapshot of it around install and shutdown.
 */
package net.calnotix.compat.opengl;

import com.mojang.blaze3d.systems.RenderSystem;

import net.calnotix.Initializer;
import net.calnotix.compat.CompatEnvironment;
import net.calnotix.compat.CompatModDetection;
import net.calnotix.compat.GlProviderActivationMode;
import net.calnotix.compat.flywheel.FlywheelCompatAdapter;
import net.calnotix.vulkan.VRenderSystem;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;

public final class GlCompatRuntime {
    public static final String PROVIDER_PROPERTY = "calnotix.glCompatProvider";
    public static final String PROBE_PROPERTY = "calnotix.devGlProviderProbe";
    public static final GlProviderActivationMode DEFAULT_ACTIVATION_MODE =
            GlProviderActivationMode.AUTO;

    /**
     * Set together on a successful install and cleared together on shutdown. isInstalled requires
     * both, plus the policy flag.
     */
    private static SemanticGlFunctionProvider provider;
    private static GLCapabilities capabilities;
    /**
     * Both counters are incremented on each successful install and are not reset by shutdown. For
     * example, a reinstall after a shutdown logs generation 2.
     */
    private static int installCount;
    private static long generation;
    private static CompatEnvironment environment;
    private static GlProviderActivationMode activationMode = DEFAULT_ACTIVATION_MODE;

    private GlCompatRuntime() {
    }

    /** Applies the configured provider activation policy. */
    public static void installIfEnabled() {
        installAccordingToPolicy();
    }

    /**
     * Resolves automatic provider activation (default), forced activation, or
     * explicit opt-out.
     */
    public static void installAccordingToPolicy() {
        // An explicit property value wins. The probe flag only raises the mode to ON when the
        // property is absent. For example, property unset with the probe on gives ON, while
        // property "off" with the probe on stays OFF.
        String configured = System.getProperty(PROVIDER_PROPERTY);
        boolean legacyProbe = Boolean.getBoolean(PROBE_PROPERTY);
        try {
            activationMode = GlProviderActivationMode.parse(
                    configured, DEFAULT_ACTIVATION_MODE);
            // The developer probe forces activation when no mode is configured.
            if (configured == null && legacyProbe) {
                activationMode = GlProviderActivationMode.ON;
            }
        } catch (IllegalArgumentException invalidMode) {
            Initializer.LOGGER.error(
                    "Invalid {} value {}; semantic GL provider remains disabled: {}",
                    PROVIDER_PROPERTY, configured, invalidMode.getMessage());
            activationMode = GlProviderActivationMode.OFF;
            return;
        }
        if (activationMode == GlProviderActivationMode.OFF) {
            Initializer.LOGGER.info("CALNOTIX_GL_PROVIDER_ACTIVATION mode=OFF installed=false reason=explicit-off");
            return;
        }
        // Detection runs only when the mode is not OFF. On the OFF path the environment field
        // keeps whatever it held before.
        environment = CompatModDetection.snapshot();
        logEnvironment(environment);
        // Incomplete detection blocks activation in every mode, including ON. The same holds for
        // an unvalidated Flywheel version below.
        if (environment.detectionFailed()) {
            Initializer.LOGGER.error("CalnoTix compatibility detection was incomplete; semantic GL provider remains disabled");
            return;
        }
        if (environment.flywheelLoaded()) {
            if (!environment.flywheelVersionSupported()) {
                Initializer.LOGGER.warn(
                        "Flywheel version not validated for CalnoTix semantic-provider coexistence: detected={} supported={}; provider automatic activation disabled. Set {}=off to make the choice explicit.",
                        environment.flywheelVersion(),
                        "1.0.5", PROVIDER_PROPERTY);
                return;
            }
            try {
                FlywheelCompatAdapter.prepareBeforeProvider(environment);
            } catch (FlywheelCompatAdapter.FlywheelPolicyException unsafe) {
                Initializer.LOGGER.error("CalnoTix semantic GL provider blocked by Flywheel safety policy", unsafe);
                return;
            }
        }
        // install throws when a precondition fails. shutdown here is a no-op if provider was never
        // assigned, because install's own catch has already torn down LWJGL state.
        try {
            install();
            if (environment.flywheelLoaded()) {
                FlywheelCompatAdapter.verifyProviderIsolation();
            }
            Initializer.LOGGER.info(
                    "CALNOTIX_GL_PROVIDER_ACTIVATION mode={} installed={} nativeOpenGl={} flywheelLoaded={} flywheelVersion={}",
                    activationMode, isInstalled(), GlCapabilityPolicy.nativeOpenGlAvailable(),
                    environment.flywheelLoaded(), environment.flywheelVersion());
            // The runtime probe runs only after install and the Flywheel isolation check both
            // succeed.
            if (legacyProbe) {
                GlProviderRuntimeProbe.run();
            }
        } catch (Throwable failure) {
            Initializer.LOGGER.error("CalnoTix semantic GL provider activation failed; disabling provider", failure);
            shutdown();
        }
    }

    private static void logEnvironment(CompatEnvironment detected) {
        Initializer.LOGGER.info(
                "CALNOTIX_COMPAT_ENV createLoaded={} createVersion={} flywheelLoaded={} flywheelVersion={} flywheelPolicy={} connectorLoaded={} connectorVersion={} indigoLoaded={} indigoVersion={}",
                detected.createLoaded(), detected.createVersion(),
                detected.flywheelLoaded(), detected.flywheelVersion(), detected.flywheelPolicyCompatibility(),
                detected.connectorLoaded(), detected.connectorVersion(),
                detected.indigoLoaded(), detected.indigoVersion());
    }

    /**
     * Returns at once if a provider is already installed, so repeated calls install it only once.
     * It requires the render thread, native OpenGL marked unavailable, a window created with
     * GLFW_NO_API, and no current GL context.
     */
    public static void install() {
        if (provider != null) {
            return;
        }
        assertRenderThread("Semantic GL provider installation");
        if (GlCapabilityPolicy.nativeOpenGlAvailable()) {
            throw new IllegalStateException("Native OpenGL availability policy was unexpectedly enabled");
        }
        long window = VRenderSystem.windowHandle();
        if (window == 0L || GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_CLIENT_API)
                != GLFW.GLFW_NO_API) {
            throw new IllegalStateException("Semantic GL provider requires a GLFW_NO_API window");
        }
        if (GLFW.glfwGetCurrentContext() != 0L) {
            throw new IllegalStateException("Semantic GL provider cannot install with a current OpenGL context");
        }

        // The policy flag is set before GL.create; the catch below reverses it with
        // markProviderUnavailable if any later step fails.
        GlCapabilityPolicy.markProviderAvailable();
        // Tears down any function provider LWJGL already holds, so that GL.create can register the
        // candidate.
        if (GL.getFunctionProvider() != null) {
            GL.setCapabilities(null);
            GL.destroy();
        }
        SemanticGlFunctionProvider candidate = new SemanticGlFunctionProvider();
        try {
            GL.create(candidate);
            // Forward-compatible, so the core entry points (glEnable, glBindTexture, ...) are
            // looked up in the provider instead of being skipped with the deprecated GL11 set.
            capabilities = GL.createCapabilities(true);
            // provider is assigned only after capabilities are built, so a failure leaves it null
            // and a later install call tries again.
            provider = candidate;
            installCount++;
            generation++;
            GlCapabilityPolicy.markProviderInstalled();
            Initializer.LOGGER.info(
                    "CALNOTIX_GL_PROVIDER_INSTALLED generation={} advertised={} version={}",
                    generation, provider.registry().advertisedCount(),
                    GlProviderRuntimeProbe.versionString(capabilities));
            lifecycleCheckpoint("post-install");
        } catch (Throwable throwable) {
            // Clears the capabilities and destroys the partly created provider, then rethrows
            // wrapped so the policy caller can log it and back out.
            GL.setCapabilities(null);
            GL.destroy();
            GlCapabilityPolicy.markProviderUnavailable();
            throw new IllegalStateException("Semantic GL provider installation failed", throwable);
        }
    }

    /**
     * A no-op when nothing is installed. Off the render thread it only logs and returns, leaving
     * everything installed, so the caller must call again from the render thread.
     */
    public static void shutdown() {
        if (provider == null) {
            return;
        }
        if (!RenderSystem.isOnRenderThread()) {
            Initializer.LOGGER.warn("Semantic GL provider shutdown requested off render thread; deferring cleanup");
            return;
        }
        // Kept as a local so its counters can still be logged after the field is cleared.
        SemanticGlFunctionProvider closingProvider = provider;
        // Runs before clearing, so the checkpoint reports the state that is about to be removed.
        lifecycleCheckpoint("pre-shutdown");
        GL.setCapabilities(null);
        GL.destroy();
        provider = null;
        capabilities = null;
        GlCapabilityPolicy.markProviderUninstalled();
        Initializer.LOGGER.info(
                "CALNOTIX_GL_PROVIDER_SHUTDOWN liveTrampolines={} livePinnedStrings={} callbackFaults={}",
                closingProvider.registry().liveTrampolineCount(),
                closingProvider.pinnedStringCount(), closingProvider.diagnostics().callbackFaults());
    }

    /**
     * Logs nothing only when no provider is installed and the mode is OFF. The Flywheel backend id
     * is queried only when a detected environment reports Flywheel loaded.
     */
    public static void lifecycleCheckpoint(String stage) {
        if (provider == null && activationMode == GlProviderActivationMode.OFF) {
            return;
        }
        Initializer.LOGGER.info(
                "CALNOTIX_GL_PROVIDER_CHECKPOINT stage={} installed={} installCount={} generation={} nativeOpenGlAvailable={} capabilitiesPresent={} advertised={} providerMode={} flywheelBackend={}",
                stage, isInstalled(), installCount, generation,
                GlCapabilityPolicy.nativeOpenGlAvailable(), capabilities != null,
                provider == null ? 0L : provider.registry().advertisedCount(),
                activationMode, environment != null && environment.flywheelLoaded()
                        ? FlywheelCompatAdapter.lastBackendId()
                        : "[flywheel-absent]");
    }

    /**
     * All three must agree, so a provider whose policy flag has been cleared reports as not
     * installed.
     */
    public static boolean isInstalled() {
        return provider != null && capabilities != null
                && GlCapabilityPolicy.semanticGlProviderInstalled();
    }

    public static SemanticGlFunctionProvider provider() {
        return provider;
    }

    public static GLCapabilities capabilities() {
        return capabilities;
    }

    public static int installCount() {
        return installCount;
    }

    public static long generation() {
        return generation;
    }

    public static CompatEnvironment environment() {
        return environment;
    }

    public static GlProviderActivationMode activationMode() {
        return activationMode;
    }

    /**
     * Throws instead of logging, which makes install fail fast, while shutdown instead checks the
     * thread itself and defers.
     */
    private static void assertRenderThread(String operation) {
        if (!RenderSystem.isOnRenderThread()) {
            throw new IllegalStateException(operation + " requires the render thread");
        }
    }
}
