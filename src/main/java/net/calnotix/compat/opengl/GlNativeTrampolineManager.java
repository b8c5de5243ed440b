/*
 * Turns function contracts into native function pointers and guards each native call into Java.
 * resolve finds or builds the shared call interface for the contract's signature, wraps it in a
 * new closure, and keeps that closure alive until free. Each closure checks the contract's thread
 * policy and runs the handler. On a wrong thread, or when the handler throws, it records
 * GL_INVALID_OPERATION and writes a zero result. free releases closures first, then call
 * interfaces, and after that resolve refuses to run.
 */
package net.calnotix.compat.opengl;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calnotix.Initializer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.Callback;
import org.lwjgl.system.CallbackI;
import org.lwjgl.system.NativeResource;
import org.lwjgl.system.libffi.FFICIF;

/// Owns every generated closure and libffi descriptor. Freeing the owner
/// releases the callbacks before the call interfaces they use.
final class GlNativeTrampolineManager implements NativeResource {

    private final GlProviderDiagnostics diagnostics;
    /**
     * Holds one call interface for each distinct signature, shared by every closure with that
     * shape.
     */
    private final Map<GlNativeSignature, FFICIF> cifs = new HashMap<>();
    /**
     * Holds every closure so its native entry point stays valid and can be released in free.
     */
    private final List<Trampoline> callbacks = new ArrayList<>();
    private boolean freed;

    GlNativeTrampolineManager(GlProviderDiagnostics diagnostics) {
        this.diagnostics = diagnostics;
    }

    long resolve(GlFunctionContract contract) {
        if (freed) {
            throw new IllegalStateException("GL provider has been freed");
        }
        FFICIF cif = cifs.computeIfAbsent(
                contract.signature(), GlNativeSignature::createCif);
        // A new closure is made on every call, even for a contract that was already resolved, so
        // repeated resolves raise liveCount.
        Trampoline callback = new Trampoline(cif, contract);
        callbacks.add(callback);
        return callback.address();
    }

    int liveCount() {
        return callbacks.size();
    }

    @Override
    public void free() {
        if (freed) {
            return;
        }
        // Set first, so a second free returns early and later resolve calls throw.
        freed = true;
        for (Trampoline callback : callbacks) {
            callback.free();
        }
        callbacks.clear();
        for (FFICIF cif : cifs.values()) {
            cif.free();
        }
        cifs.clear();
    }

    private final class Trampoline extends Callback implements CallbackI {
        private final FFICIF cif;
        private final GlFunctionContract contract;

        private Trampoline(FFICIF cif, GlFunctionContract contract) {
            super(cif);
            this.cif = cif;
            this.contract = contract;
        }

        @Override
        public FFICIF getCallInterface() {
            return cif;
        }

        @Override
        public void callback(long ret, long args) {
            diagnostics.callbackCall();
            boolean renderThread = isRenderThread();
            // A blocked call never reaches the handler; its error goes to the calling thread's
            // slot in diagnostics.
            if (contract.threadPolicy() == GlThreadPolicy.RENDER_THREAD_ONLY && !renderThread) {
                diagnostics.wrongThreadCall();
                diagnostics.recordThreadError(GL11.GL_INVALID_OPERATION);
                writeDefault(ret, contract.signature().returnKind());
                return;
            }
            GlProviderCallContext context = new GlProviderCallContext(diagnostics, renderThread);
            try {
                contract.handler().invoke(context, args, ret);
            } catch (Throwable throwable) {
                // Only the first fault for each function name is logged; later faults are only
                // counted.
                if (diagnostics.callbackFault(contract.name())) {
                    Initializer.LOGGER.error(
                            "CalnoTix semantic GL provider callback fault in {}",
                            contract.name(), throwable);
                }
                context.error(GL11.GL_INVALID_OPERATION);
                writeDefault(ret, contract.signature().returnKind());
            }
        }
    }

    private static boolean isRenderThread() {
        try {
            return RenderSystem.isOnRenderThread();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void writeDefault(long ret, GlNativeKind kind) {
        // A null return slot or a void function has nothing to write.
        if (ret == 0L || kind == GlNativeKind.VOID) {
            return;
        }
        switch (kind) {
            case SINT32 -> GlNativeCall.returnInt(ret, 0);
            case UINT8 -> GlNativeCall.returnBoolean(ret, false);
            case FLOAT -> GlNativeCall.returnFloat(ret, 0f);
            case DOUBLE -> GlNativeCall.returnDouble(ret, 0d);
            case POINTER, POINTER_SIZED -> GlNativeCall.returnPointer(ret, 0L);
            case VOID -> {
            }
        }
    }
}
