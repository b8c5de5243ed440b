/*
 * Runs a one-shot self-check of the semantic GL function provider while OpenGL is emulated over
 * Vulkan with no native GL context. run first checks the environment: the render thread, no
 * current GLFW context, a window created with GLFW_NO_API, and the provider's capabilities
 * installed. It then runs the checks in order: logging and bounding capabilities, resolving every
 * registry contract, calling state and object functions through raw pointers via JNI, and calling
 * glEnable from a foreign thread. Every check goes through require, which throws
 * IllegalStateException, so the pass line is logged only when all checks succeed; later checks
 * depend on state left by earlier ones.
 */
package net.calnotix.compat.opengl;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.calnotix.Initializer;
import net.calnotix.vulkan.VRenderSystem;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.opengl.GL11C.GL_BLEND;
import static org.lwjgl.opengl.GL11C.GL_VERSION;
import static org.lwjgl.opengl.GL11C.GL_VIEWPORT;
import static org.lwjgl.opengl.GL13C.GL_ACTIVE_TEXTURE;
import static org.lwjgl.opengl.GL13C.GL_TEXTURE3;
import static org.lwjgl.opengl.GL30C.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30C.GL_FRAMEBUFFER_COMPLETE;
import static org.lwjgl.opengl.GL30C.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT;

final class GlProviderRuntimeProbe {
    private GlProviderRuntimeProbe() { }

    static void run() {
        SemanticGlFunctionProvider provider = GlCompatRuntime.provider();
        GLCapabilities capabilities = GlCompatRuntime.capabilities();
        // Every later step dereferences the provider or the capabilities, so a runtime that was
        // never set up fails here with a readable message.
        require(provider != null && capabilities != null, "provider/capabilities missing");
        require(RenderSystem.isOnRenderThread(), "probe is not on render thread");
        require(!GlCapabilityPolicy.nativeOpenGlAvailable(), "native OpenGL policy became true");
        // Together with the client-API check below, this confirms that no native GL context exists
        // for the window the probe runs against.
        require(GLFW.glfwGetCurrentContext() == MemoryUtil.NULL, "a native OpenGL context is current");
        long handle = VRenderSystem.windowHandle();
        require(GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_CLIENT_API) == GLFW.GLFW_NO_API,
                "window client API is not GLFW_NO_API");
        // LWJGL keeps GL capabilities per thread, so identity with the runtime's object proves the
        // provider-built capabilities were made current on this render thread.
        require(GL.getCapabilities() == capabilities,
                "GL capabilities are not installed on the render thread");

        logCapabilities(capabilities);
        verifyAddresses(provider);
        verifyStatePointers(provider);
        verifyObjectPointers();
        // Runs after verifyStatePointers because its state check expects blend to be disabled,
        // which is how that method leaves it.
        verifyWrongThread(capabilities);
        // Re-checked here so that a fault raised by any step, including the foreign-thread
        // callback, fails the probe before the pass line.
        require(provider.diagnostics().callbackFaults() == 0,
                "provider callback faults were recorded");

        // The counters are read after all checks, so they include the lookups and calls this probe
        // made itself.
        Initializer.LOGGER.info(
                "CALNOTIX_GL_PROVIDER_PROBE_PASS advertised={} addressRequests={} "
                        + "callbackCalls={} wrongThreadCalls={} missingRequests={} "
                        + "callbackFaults={}",
                provider.registry().advertisedCount(),
                provider.diagnostics().addressRequests(),
                provider.diagnostics().callbackCalls(),
                provider.diagnostics().wrongThreadCalls(),
                provider.diagnostics().missingRequests(),
                provider.diagnostics().callbackFaults()
        );
    }

    /**
     * Logs every version flag and the listed ARB extension flags, then requires that nothing above
     * the advertised 3.0 level was reported. OpenGL33, OpenGL46 and each listed extension must be
     * false.
     */
    private static void logCapabilities(GLCapabilities capabilities) {
        Initializer.LOGGER.info(
                "CALNOTIX_GL_PROVIDER_CAPABILITIES version={} OpenGL11={} "
                        + "OpenGL12={} OpenGL13={} OpenGL14={} OpenGL15={} "
                        + "OpenGL20={} OpenGL21={} OpenGL30={} OpenGL31={} "
                        + "OpenGL32={} OpenGL33={} OpenGL40={} OpenGL41={} "
                        + "OpenGL42={} OpenGL43={} OpenGL44={} OpenGL45={} "
                        + "OpenGL46={} ARB_shader_bit_encoding={} "
                        + "ARB_compute_shader={} ARB_DSA={} ARB_gpu_shader5={} "
                        + "ARB_multi_bind={} ARB_MDI={} "
                        + "ARB_shader_draw_parameters={} ARB_SSBO={} "
                        + "ARB_shading_language_420pack={} "
                        + "ARB_shader_image_load_store={} "
                        + "ARB_shader_image_size={}",
                versionString(capabilities),
                capabilities.OpenGL11, capabilities.OpenGL12, capabilities.OpenGL13,
                capabilities.OpenGL14, capabilities.OpenGL15, capabilities.OpenGL20,
                capabilities.OpenGL21, capabilities.OpenGL30, capabilities.OpenGL31,
                capabilities.OpenGL32, capabilities.OpenGL33, capabilities.OpenGL40,
                capabilities.OpenGL41, capabilities.OpenGL42, capabilities.OpenGL43,
                capabilities.OpenGL44, capabilities.OpenGL45, capabilities.OpenGL46,
                capabilities.GL_ARB_shader_bit_encoding, capabilities.GL_ARB_compute_shader,
                capabilities.GL_ARB_direct_state_access, capabilities.GL_ARB_gpu_shader5,
                capabilities.GL_ARB_multi_bind, capabilities.GL_ARB_multi_draw_indirect,
                capabilities.GL_ARB_shader_draw_parameters,
                capabilities.GL_ARB_shader_storage_buffer_object,
                capabilities.GL_ARB_shading_language_420pack,
                capabilities.GL_ARB_shader_image_load_store,
                capabilities.GL_ARB_shader_image_size
        );
        require(!capabilities.OpenGL33 && !capabilities.OpenGL46,
                "broad OpenGL core capability was fabricated");
        require(!capabilities.GL_ARB_shader_bit_encoding
                        && !capabilities.GL_ARB_compute_shader
                        && !capabilities.GL_ARB_direct_state_access
                        && !capabilities.GL_ARB_gpu_shader5
                        && !capabilities.GL_ARB_multi_bind
                        && !capabilities.GL_ARB_multi_draw_indirect
                        && !capabilities.GL_ARB_shader_draw_parameters
                        && !capabilities.GL_ARB_shader_storage_buffer_object
                        && !capabilities.GL_ARB_shading_language_420pack
                        && !capabilities.GL_ARB_shader_image_load_store
                        && !capabilities.GL_ARB_shader_image_size,
                "a Flywheel-triggering extension capability was fabricated");
    }

    /**
     * Returns the same constant that SemanticGlProviderStrings pins for GL_VERSION; the argument
     * is not read, so the logged version is the pinned string, not one parsed from capabilities.
     */
    static String versionString(GLCapabilities ignored) {
        return "3.0 CalnoTix Compatibility";
    }

    /**
     * Checks the registry one contract at a time. An advertised function must resolve to a
     * non-NULL address that is identical on a second lookup, and an unadvertised one must resolve
     * to NULL.
     */
    private static void verifyAddresses(SemanticGlFunctionProvider provider) {
        for (Map.Entry<String, GlFunctionContract> entry
                : provider.registry().contracts().entrySet()) {
            long address = provider.getFunctionAddress(entry.getKey());
            if (entry.getValue().advertised()) {
                require(address != MemoryUtil.NULL,
                        "advertised function has no address: " + entry.getKey());
                require(address == provider.getFunctionAddress(entry.getKey()),
                        "function address is unstable: " + entry.getKey());
            } else {
                require(address == MemoryUtil.NULL,
                        "unadvertised function has an address: " + entry.getKey());
            }
        }

        // MemoryStack.UTF8 null-terminates by default, and the ByteBuffer overload must resolve
        // that buffer to the same address as the CharSequence overload; the stack frame is popped
        // when the try block exits.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer name = stack.UTF8("glEnable");
            require(provider.getFunctionAddress(name)
                            == provider.getFunctionAddress("glEnable"),
                    "ByteBuffer lookup differs");
        }

        // Shader, draw, vertex-pointer, buffer-mapping, glFinish and glHint entry points must
        // resolve to NULL whether or not the registry has a contract for them.
        String[] forbidden = {
                "glCreateShader", "glCompileShader", "glLinkProgram",
                "glDrawArrays", "glDrawElements", "glDrawArraysInstanced",
                "glDrawElementsInstanced", "glMultiDrawElementsIndirect",
                "glVertexAttribPointer", "glMapBuffer", "glFinish", "glHint"
        };
        for (String function : forbidden) {
            require(provider.getFunctionAddress(function) == MemoryUtil.NULL,
                    "forbidden address is non-zero: " + function);
        }
    }

    /**
     * Resolves each state function through address, which fails on NULL, then invokes it via JNI
     * so arguments pass through the native calling convention. Each effect is read back through a
     * getter or through the compat state.
     */
    private static void verifyStatePointers(SemanticGlFunctionProvider provider) {
        long glDisable = address(provider, "glDisable");
        long glEnable = address(provider, "glEnable");
        long glIsEnabled = address(provider, "glIsEnabled");
        long glViewport = address(provider, "glViewport");
        long glGetIntegerv = address(provider, "glGetIntegerv");
        long glClearDepth = address(provider, "glClearDepth");
        long glClearColor = address(provider, "glClearColor");
        long glActiveTexture = address(provider, "glActiveTexture");
        long glGetString = address(provider, "glGetString");
        long glGetError = address(provider, "glGetError");

        // GL_VERSION goes in as the single int argument and a char pointer comes back; memASCII
        // reads up to the terminator, and the text must equal the pinned version string.
        long versionPointer = JNI.callP(GL_VERSION, glGetString);
        require(versionPointer != MemoryUtil.NULL
                        && "3.0 CalnoTix Compatibility"
                        .equals(MemoryUtil.memASCII(versionPointer)),
                "glGetString did not return the pinned compatibility version");

        // Disabling first makes the following glEnable a real transition. The sequence ends with
        // blend disabled, which verifyWrongThread relies on.
        JNI.callV(GL_BLEND, glDisable);
        JNI.callV(GL_BLEND, glEnable);
        require(JNI.callZ(GL_BLEND, glIsEnabled),
                "glIsEnabled did not observe glEnable");
        JNI.callV(GL_BLEND, glDisable);
        require(!JNI.callZ(GL_BLEND, glIsEnabled),
                "glIsEnabled did not observe glDisable");

        // Worked example: x=7, y=11, width=320, height=240 are all distinct, so
        // glGetIntegerv(GL_VIEWPORT) must write all four ints in that order; a swapped or
        // unwritten slot fails the check.
        JNI.callV(7, 11, 320, 240, glViewport);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer viewport = stack.mallocInt(4);
            JNI.callPV(GL_VIEWPORT, MemoryUtil.memAddress(viewport),
                    glGetIntegerv);
            require(viewport.get(0) == 7 && viewport.get(1) == 11
                            && viewport.get(2) == 320 && viewport.get(3) == 240,
                    "glGetIntegerv did not write the four-component viewport");
        }

        // glClearDepth takes a double; 0.25 sent through JNI must come back from the compat state
        // as a float within 1e-4, which shows the double argument was received intact.
        JNI.callV(0.25, glClearDepth);
        require(Math.abs(VRenderSystem.getCompatState().clearDepth() - 0.25f)
                        < 1.0e-4f,
                "double ABI/state mismatch");

        // The four channels are distinct floats, and only red is read back, which shows the first
        // float argument lands in the red slot.
        JNI.callV(0.125f, 0.25f, 0.5f, 0.75f, glClearColor);
        require(Math.abs(VRenderSystem.getCompatState().clearColorRed()
                        - 0.125f) < 1.0e-4f,
                "float ABI/state mismatch");

        // Selects unit 3 and reads GL_ACTIVE_TEXTURE back; the enum value GL_TEXTURE3 must be
        // returned, not the index 3.
        JNI.callV(GL_TEXTURE3, glActiveTexture);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer active = stack.mallocInt(1);
            JNI.callPV(GL_ACTIVE_TEXTURE, MemoryUtil.memAddress(active),
                    glGetIntegerv);
            require(active.get(0) == GL_TEXTURE3,
                    "active texture query mismatch");
        }

        // Every call above was valid, so no callback may have faulted and glGetError must report
        // 0.
        require(provider.diagnostics().callbackFaults() == 0,
                "state probe caused callback faults");
        require(JNI.callI(glGetError) == 0, "valid pointer probe left a GL error");
    }

    /**
     * Generates, checks and deletes textures, buffers and a framebuffer through raw pointers, so
     * the probe leaves no objects behind. Each two-int buffer has remaining() of 2, which becomes
     * the count argument, so both output slots must hold non-zero names.
     */
    private static void verifyObjectPointers() {
        SemanticGlFunctionProvider provider = GlCompatRuntime.provider();
        long glGenTextures = address(provider, "glGenTextures");
        long glDeleteTextures = address(provider, "glDeleteTextures");
        long glGenBuffers = address(provider, "glGenBuffers");
        long glDeleteBuffers = address(provider, "glDeleteBuffers");
        long glGenFramebuffers = address(provider, "glGenFramebuffers");
        long glBindFramebuffer = address(provider, "glBindFramebuffer");
        long glCheckFramebufferStatus = address(provider,
                "glCheckFramebufferStatus");
        long glDeleteFramebuffers = address(provider, "glDeleteFramebuffers");

        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer textures = stack.mallocInt(2);
            JNI.callPV(textures.remaining(), MemoryUtil.memAddress(textures),
                    glGenTextures);
            require(textures.get(0) != 0 && textures.get(1) != 0,
                    "texture pointer output was incomplete");
            JNI.callPV(textures.remaining(),
                    MemoryUtil.memAddress(textures), glDeleteTextures);

            IntBuffer buffers = stack.mallocInt(2);
            JNI.callPV(buffers.remaining(), MemoryUtil.memAddress(buffers),
                    glGenBuffers);
            require(buffers.get(0) != 0 && buffers.get(1) != 0,
                    "buffer pointer output was incomplete");
            JNI.callPV(buffers.remaining(), MemoryUtil.memAddress(buffers),
                    glDeleteBuffers);

            IntBuffer framebuffer = stack.mallocInt(1);
            JNI.callPV(1, MemoryUtil.memAddress(framebuffer), glGenFramebuffers);
            require(framebuffer.get(0) != 0,
                    "framebuffer pointer output was incomplete");
            // Binds the new name and queries its status, then binds 0 again so the default
            // framebuffer is current before the object is deleted.
            JNI.callV(GL_FRAMEBUFFER, framebuffer.get(0), glBindFramebuffer);
            int status = JNI.callI(GL_FRAMEBUFFER, glCheckFramebufferStatus);
            // A freshly generated framebuffer has no attachments yet.
            require(status == GL_FRAMEBUFFER_COMPLETE
                            || status == GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT,
                    "unexpected framebuffer status: " + status);
            JNI.callV(GL_FRAMEBUFFER, 0, glBindFramebuffer);
            JNI.callPV(1, MemoryUtil.memAddress(framebuffer), glDeleteFramebuffers);
        }
    }

    /**
     * Calls glEnable(GL_BLEND) through the provider pointer on a new thread and waits up to 5000
     * ms. The call must return normally, be counted as a wrong-thread call and leave the compat
     * blend flag false.
     */
    private static void verifyWrongThread(GLCapabilities capabilities) {
        // Carries any throwable from the worker back to the probe thread.
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        long glEnable = address(GlCompatRuntime.provider(), "glEnable");
        // Calls from a foreign thread must be recorded and must not touch renderer state.
        Thread worker = new Thread(() -> {
            try {
                JNI.callV(GL_BLEND, glEnable);
            } catch (Throwable t) {
                thrown.set(t);
            }
        }, "calnotix-gl-provider-wrong-thread-probe");
        worker.start();
        try {
            worker.join(5000L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into a probe failure.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("wrong-thread probe interrupted", e);
        }
        // join returns on timeout even if the worker is still running; that case fails here
        // instead of reading partial results.
        require(!worker.isAlive(), "wrong-thread probe did not finish");
        require(thrown.get() == null, "wrong-thread provider call threw",
                thrown.get());
        // Checked as greater than zero because the counter accumulates over the provider's
        // lifetime.
        require(providerDiagnostics().wrongThreadCalls() > 0,
                "wrong-thread call was not recorded");
        require(!VRenderSystem.getCompatState().blendEnabled(),
                "wrong-thread call mutated renderer state");
        providerDiagnostics().consumeThreadError();
    }

    private static GlProviderDiagnostics providerDiagnostics() {
        return GlCompatRuntime.provider().diagnostics();
    }

    /**
     * Resolves a name and fails at once on NULL, so every JNI call in this probe has a non-NULL
     * target.
     */
    private static long address(SemanticGlFunctionProvider provider, String name) {
        long address = provider.getFunctionAddress(name);
        require(address != MemoryUtil.NULL, "missing provider address: " + name);
        return address;
    }

    /**
     * The probe's single failure path: any unmet condition aborts run with an
     * IllegalStateException carrying the message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Variant that attaches the worker thread's throwable as the cause.
     */
    private static void require(boolean condition, String message,
                                Throwable cause) {
        if (!condition) throw new IllegalStateException(message, cause);
    }
}
