/*
 * LWJGL FunctionProvider that answers both name-lookup overloads from a GlFunctionRegistry, which
 * is built from this object's diagnostics counters and pinned GL strings. The fields are
 * initialized in declaration order, so diagnostics and strings exist before the registry is
 * constructed. free releases both once.
 */
package net.calnotix.compat.opengl;

import java.nio.ByteBuffer;

import org.lwjgl.system.FunctionProvider;
import org.lwjgl.system.NativeResource;

public final class SemanticGlFunctionProvider
        implements FunctionProvider, NativeResource {
    private final GlProviderDiagnostics diagnostics = new GlProviderDiagnostics();
    private final SemanticGlProviderStrings strings =
            new SemanticGlProviderStrings();
    private final GlFunctionRegistry registry =
            new GlFunctionRegistry(diagnostics, strings);
    private boolean freed;

    @Override
    public long getFunctionAddress(CharSequence functionName) {
        return registry.getFunctionAddress(functionName);
    }

    @Override
    public long getFunctionAddress(ByteBuffer functionName) {
        return registry.getFunctionAddress(functionName);
    }

    public GlProviderDiagnostics diagnostics() {
        return diagnostics;
    }

    public GlFunctionRegistry registry() {
        return registry;
    }

    public int pinnedStringCount() {
        return strings.count();
    }

    @Override
    public void free() {
        if (freed) return;
        freed = true;
        // The registry is shut down before the pinned string memory is freed, so the registry that
        // returns those addresses is stopped first; the freed flag makes repeated calls do
        // nothing.
        registry.shutdown();
        strings.free();
    }
}
