/*
 * Routes GL errors for one native call. On the render thread they go to the shared compat error
 * state, and on other threads to a per-thread slot in diagnostics, chosen by the flag captured at
 * construction.
 */
package net.calnotix.compat.opengl;

import net.calnotix.vulkan.VRenderSystem;

/// Per-native-call view of the calling thread and the sink its GL errors go to.
final class GlProviderCallContext {
    private final GlProviderDiagnostics diagnostics;
    private final boolean renderThread;

    GlProviderCallContext(GlProviderDiagnostics diagnostics, boolean renderThread) {
        this.diagnostics = diagnostics;
        this.renderThread = renderThread;
    }

    boolean renderThread() {
        return renderThread;
    }

    int getError() {
        // Reading the error also clears it, in the same way as glGetError.
        return renderThread
                ? VRenderSystem.getCompatState().errors().getAndClear()
                : diagnostics.consumeThreadError();
    }

    void error(int error) {
        if (renderThread) {
            VRenderSystem.getCompatState().errors().record(error);
        } else {
            diagnostics.recordThreadError(error);
        }
    }
}
