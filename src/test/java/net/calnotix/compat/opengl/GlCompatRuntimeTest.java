/*
 * Runs the GL compatibility provider against a real GLFW window created with no client API, so
 * there is no driver GL context behind LWJGL's GL calls. One window is opened for the whole class.
 * After each test the provider is shut down, both system properties are cleared and the compat
 * state is reset, so the tests do not depend on their order. The tests cover the activation policy
 * read from the provider property, the probe flag, GL calls reaching the compat state, glGetError
 * keeping the first error, the reported strings and which function addresses resolve.
 */
package net.calnotix.compat.opengl;

import com.mojang.blaze3d.systems.RenderSystem;
import net.calnotix.compat.GlProviderActivationMode;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.Vulkan;
import net.minecraftforge.fml.loading.LoadingModList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Needs an X display for the GLFW_NO_API window: run under xvfb-run. */
class GlCompatRuntimeTest {
    /**
     * GLFW handle shared by all tests; 0 means no window.
     */
    private static long window;

    @BeforeAll
    static void openWindow() throws Exception {
        // Sets up render-thread and mod-list state ahead of any renderer code. The mod list is
        // loaded only when none exists yet.
        RenderSystem.initRenderThread();
        if (LoadingModList.get() == null) LoadingModList.load(List.of());
        assertTrue(GLFW.glfwInit(), "GLFW could not initialise (no X display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        // GLFW_NO_API gives a window without a GL context, and GLFW_FALSE for visibility keeps it
        // hidden. The two 0 handles mean no monitor and no shared context.
        window = GLFW.glfwCreateWindow(64, 64, "CalnoTix GL provider test", 0L, 0L);
        assertNotEquals(0L, window);
        // Hands the window to VRenderSystem before any test reaches Vulkan.initVulkan.
        VRenderSystem.setWindow(window);
    }

    @AfterEach
    void uninstall() {
        // Runs after every test, so an installed provider, a set property or changed compat state
        // does not carry into the next test.
        GlCompatRuntime.shutdown();
        System.clearProperty(GlCompatRuntime.PROVIDER_PROPERTY);
        System.clearProperty(GlCompatRuntime.PROBE_PROPERTY);
        VRenderSystem.getCompatState().reset();
    }

    @AfterAll
    static void closeWindow() {
        // Clears the window in VRenderSystem before destroying it, so no stale handle is left set
        // there.
        VRenderSystem.setWindow(0L);
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    @Test
    void installFollowsThePolicy() {
        System.setProperty(GlCompatRuntime.PROVIDER_PROPERTY, "off");
        GlCompatRuntime.installIfEnabled();
        assertFalse(GlCompatRuntime.isInstalled());
        // An unparsable value disables the provider instead of falling back to AUTO.
        System.setProperty(GlCompatRuntime.PROVIDER_PROPERTY, "sometimes");
        GlCompatRuntime.installIfEnabled();
        assertFalse(GlCompatRuntime.isInstalled());
        assertEquals(GlProviderActivationMode.OFF, GlCompatRuntime.activationMode());

        // AUTO by default: the renderer installs the provider when it comes up and removes it at close.
        System.clearProperty(GlCompatRuntime.PROVIDER_PROPERTY);
        // With the property cleared, bringing up Vulkan and the renderer installs the provider in
        // AUTO mode. LWJGL's current capabilities become the provider's own object.
        Vulkan.initVulkan();
        Renderer.initRenderer();
        assertTrue(GlCompatRuntime.isInstalled());
        assertEquals(GlProviderActivationMode.AUTO, GlCompatRuntime.activationMode());
        assertSame(GlCompatRuntime.capabilities(), GL.getCapabilities());
        assertTrue(GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE) > 0);
        // Vulkan cleanup uninstalls the provider and leaves LWJGL with no function provider.
        Vulkan.cleanUp();
        assertFalse(GlCompatRuntime.isInstalled());
        assertNull(GL.getFunctionProvider());

        // The value is expected to be trimmed and matched ignoring case, so " ON " selects ON.
        System.setProperty(GlCompatRuntime.PROVIDER_PROPERTY, " ON ");
        GlCompatRuntime.installIfEnabled();
        assertTrue(GlCompatRuntime.isInstalled());
        assertEquals(GlProviderActivationMode.ON, GlCompatRuntime.activationMode());
    }

    @Test
    void probeFlagForcesTheProviderAndItsSelfCheckPasses() {
        // A failing self-check shuts the provider down again.
        System.setProperty(GlCompatRuntime.PROBE_PROPERTY, "true");
        // No provider property is set here, so the probe flag alone has to force ON.
        GlCompatRuntime.installIfEnabled();
        assertEquals(GlProviderActivationMode.ON, GlCompatRuntime.activationMode());
        assertTrue(GlCompatRuntime.isInstalled());
    }

    @Test
    void lwjglCallsReachTheCompatState() {
        GlCompatRuntime.installIfEnabled();
        GL11.glDisable(GL11.GL_BLEND);
        assertFalse(GL11.glIsEnabled(GL11.GL_BLEND));
        assertFalse(VRenderSystem.getCompatState().blendEnabled());
        // The viewport is read back as four ints in x, y, width, height order.
        GL11.glViewport(7, 11, 320, 240);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        assertArrayEquals(new int[]{7, 11, 320, 240}, viewport);
        // Unit 3 is made active before the bind. Both queries must then report that unit and the
        // texture bound on it.
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        assertEquals(GL13.GL_TEXTURE3, GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE));
        assertEquals(texture, GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D));
        assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
    }

    @Test
    void getErrorKeepsTheFirstError() {
        GlCompatRuntime.installIfEnabled();
        // 0x1234 is not a valid capability, so glEnable records GL_INVALID_ENUM. The negative
        // viewport is rejected after that, yet the first error is the one reported, and the next
        // read gives GL_NO_ERROR.
        GL11.glEnable(0x1234);
        GL11.glViewport(0, 0, -1, -1);
        assertEquals(GL11.GL_INVALID_ENUM, GL11.glGetError());
        assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
        // The rejected viewport left the state as it was.
        assertEquals(0, VRenderSystem.getCompatState().viewportWidth());
    }

    @Test
    void stringsAndRefusedFunctions() {
        GlCompatRuntime.installIfEnabled();
        assertEquals("CalnoTix", GL11.glGetString(GL11.GL_VENDOR));
        assertEquals("CalnoTix Vulkan Compatibility Renderer", GL11.glGetString(GL11.GL_RENDERER));
        assertEquals("3.0 CalnoTix Compatibility", GL11.glGetString(GL11.GL_VERSION));
        // An unknown string name yields null and records GL_INVALID_ENUM.
        assertNull(GL11.glGetString(0x1234));
        assertEquals(GL11.GL_INVALID_ENUM, GL11.glGetError());

        SemanticGlFunctionProvider provider = GlCompatRuntime.provider();
        // Only functions the provider implements get a non-zero address. glDrawArrays and unknown
        // names get 0, and the capabilities object mirrors that.
        assertNotEquals(0L, provider.getFunctionAddress("glEnable"));
        assertEquals(0L, provider.getFunctionAddress("glDrawArrays"));
        assertEquals(0L, provider.getFunctionAddress("glNotAFunction"));
        assertEquals(0L, GL.getCapabilities().glDrawArrays);
    }
}
