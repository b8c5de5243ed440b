/*
 * Maps GL function names to native entry addresses for a compatibility layer. Callers pass a name
 * either as text or as a null-terminated byte buffer, and both paths meet in resolve. Resolve
 * answers from a per-name address cache; otherwise it looks up a registered contract and either
 * returns 0 or asks the trampoline manager for an address. Each contract pairs a name with a
 * native signature, a status, a thread policy and an optional handler lambda that decodes raw
 * arguments and forwards them to GlCompatFunctions, GlCompatQueries or the provider strings. The
 * constructor registers the default table, register adds more, and shutdown frees the trampolines
 * so that every later lookup returns 0.
 */
package net.calnotix.compat.opengl;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.calnotix.Initializer;

public final class GlFunctionRegistry {
    /**
     * Keyed by GL name in registration order, which contracts() exposes; a name can appear only
     * once because register rejects duplicates.
     */
    private final Map<String, GlFunctionContract> contracts = new LinkedHashMap<>();
    /**
     * Per-name cache of resolved addresses, including 0 for names that have no advertised
     * contract, so repeated lookups of a missing name skip the contract check and log only once
     * per cache entry.
     */
    private final Map<String, Long> addresses = new LinkedHashMap<>();
    private final GlProviderDiagnostics diagnostics;
    private final GlNativeTrampolineManager trampolines;
    private final GlProviderStrings strings;
    /**
     * Set once by shutdown and never reset; while true, resolve returns 0 before touching either
     * map.
     */
    private boolean shutdown;

    /**
     * Uses GlProviderStrings.EMPTY as the strings source, so glGetString and glGetStringi get
     * their pointers from that instance.
     */
    public GlFunctionRegistry(GlProviderDiagnostics diagnostics) {
        this(diagnostics, GlProviderStrings.EMPTY);
    }

    /**
     * Each registry builds its own trampoline manager from the same diagnostics, so shutting one
     * registry down frees only the trampolines it created.
     */
    public GlFunctionRegistry(GlProviderDiagnostics diagnostics, GlProviderStrings strings) {
        this.diagnostics = diagnostics;
        this.strings = strings;
        this.trampolines = new GlNativeTrampolineManager(diagnostics);
        // Runs after every field is assigned; the handlers registered here read this.strings when
        // they are called, not when they are built.
        registerDefaults();
    }

    /**
     * Public entry for contracts beyond the defaults; because the defaults are registered in the
     * constructor, registering any default name such as glGetError again throws.
     */
    public void register(GlFunctionContract contract) {
        // putIfAbsent keeps the first contract and returns it on a clash, so the existing entry is
        // left untouched when the exception is thrown.
        if (this.contracts.putIfAbsent(contract.name(), contract) != null) {
            throw new IllegalArgumentException("Duplicate GL contract: " + contract.name());
        }
    }

    public long getFunctionAddress(CharSequence functionName) {
        // A null name is mapped to the empty name and resolved normally, so unlike the ByteBuffer
        // overload it still counts as an address request in diagnostics.
        return this.resolve(functionName == null ? "" : functionName.toString());
    }

    /**
     * Returns 0 for a null buffer without calling resolve, so that case is not counted as an
     * address request.
     */
    public long getFunctionAddress(ByteBuffer functionName) {
        if (functionName == null) {
            return 0L;
        }
        // Read the name as a null-terminated byte string without moving the caller's buffer position
        ByteBuffer copy = functionName.duplicate();
        // The capacity is an upper bound: the name can be shorter when a terminator appears before
        // the buffer's limit.
        StringBuilder name = new StringBuilder(copy.remaining());
        while (copy.hasRemaining()) {
            byte value = copy.get();
            // The first zero byte ends the name; if there is none, every remaining byte is used,
            // so an unterminated buffer is still accepted.
            if (value == 0) {
                break;
            }
            // Each byte is masked to 0..255 and taken as one char, so the bytes g,l,F,i,n,i,s,h,0
            // give "glFinish"; a multi-byte encoded name would not match any registered ASCII
            // name.
            name.append((char) (value & 0xFF));
        }
        return this.resolve(name.toString());
    }

    /**
     * Returns null for an unknown name; unlike resolve, it ignores the advertised flag and the
     * shutdown state.
     */
    public GlFunctionContract contract(String name) {
        return this.contracts.get(name);
    }

    /**
     * Read-only view backed by the live map, so contracts registered later appear in it, in
     * registration order.
     */
    public Map<String, GlFunctionContract> contracts() {
        return Collections.unmodifiableMap(this.contracts);
    }

    /**
     * Counts contracts whose advertised flag is set; the defaults alone give 52, from the add
     * calls, while the 18 registerUnsupported entries are excluded.
     */
    public long advertisedCount() {
        return this.contracts.values().stream().filter(GlFunctionContract::advertised).count();
    }

    public int liveTrampolineCount() {
        return this.trampolines.liveCount();
    }

    /**
     * Idempotent: a second call returns at once, so the trampolines are freed only once.
     */
    public void shutdown() {
        if (this.shutdown) {
            return;
        }
        this.shutdown = true;
        this.trampolines.free();
        // The cache is emptied, but contracts stay registered; lookups still return 0 because
        // resolve checks the flag first.
        this.addresses.clear();
    }

    /**
     * The common path for both getFunctionAddress overloads; it returns a cached value, 0, or an
     * address supplied by the trampoline manager, and records what happened in diagnostics.
     */
    private long resolve(String name) {
        // Counted before the shutdown check, so lookups made after shutdown still appear in the
        // request total.
        this.diagnostics.addressRequest();
        if (this.shutdown) {
            return 0L;
        }
        // A cached 0 is a non-null Long, so a name that missed once returns 0 here on every later
        // call without being looked up again.
        Long cached = this.addresses.get(name);
        if (cached != null) {
            return cached;
        }
        GlFunctionContract contract = this.contracts.get(name);
        // Unregistered names and registered but unadvertised ones, such as every
        // registerUnsupported entry like glDrawArrays, take the same path and resolve to 0.
        if (contract == null || !contract.advertised()) {
            // Logs only when diagnostics reports true for this name; since the miss is cached
            // below, a repeated lookup of the same name returns before reaching this point.
            if (this.diagnostics.missingRequest(name)) {
                Initializer.LOGGER.debug("CalnoTix semantic GL provider did not advertise {}", name);
            }
            this.addresses.put(name, 0L);
            return 0L;
        }
        // The trampoline manager maps the contract to an address; because the result is cached
        // below, it is asked at most once per name until shutdown.
        long address = this.trampolines.resolve(contract);
        this.diagnostics.advertisedHit();
        this.addresses.put(name, address);
        return address;
    }

    /**
     * Each GlNativeSignature.of call lists the return kind first and the parameter kinds after it.
     * For example, pointerTwoInt returns a pointer and takes two 32-bit ints, matching
     * glGetStringi reading intArg 0 and 1 and writing its result with returnPointer.
     */
    private void registerDefaults() {
        GlNativeSignature voidInt = GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32);
        GlNativeSignature voidTwoInt = GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32);
        GlNativeSignature voidThreeInt = GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32);
        GlNativeSignature voidFourInt = GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32);
        GlNativeSignature voidFiveInt = GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32);
        GlNativeSignature voidFourFloat = GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.FLOAT, GlNativeKind.FLOAT, GlNativeKind.FLOAT, GlNativeKind.FLOAT);
        GlNativeSignature voidTwoFloat = GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.FLOAT, GlNativeKind.FLOAT);
        GlNativeSignature voidDouble = GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.DOUBLE);
        GlNativeSignature voidIntPointer = GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.POINTER);
        GlNativeSignature voidTwoIntPointer = GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.POINTER);
        GlNativeSignature voidThreeIntPointer = GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.POINTER);
        // Nine parameters: indices 0 to 7 are ints and index 8 is a pointer, which is why the
        // glTexImage2D and glTexSubImage2D handlers read intArg 0 through 7 and then pointerArg 8.
        GlNativeSignature voidEightIntPointer = GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.POINTER);
        // The kinds are int, pointer-sized, pointer and int, in that order, and glBufferData's
        // handler reads them back with intArg 0, pointerSizedArg 1, pointerArg 2 and intArg 3.
        GlNativeSignature voidPointerSized = GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.POINTER_SIZED, GlNativeKind.POINTER, GlNativeKind.SINT32);
        GlNativeSignature pointerInt = GlNativeSignature.of(GlNativeKind.POINTER, GlNativeKind.SINT32);
        GlNativeSignature pointerTwoInt = GlNativeSignature.of(GlNativeKind.POINTER, GlNativeKind.SINT32, GlNativeKind.SINT32);
        GlNativeSignature intNoArgs = GlNativeSignature.of(GlNativeKind.SINT32);
        GlNativeSignature intInt = GlNativeSignature.of(GlNativeKind.SINT32, GlNativeKind.SINT32);
        // Returns a UINT8 rather than SINT32, which pairs with returnBoolean in glIsEnabled.
        GlNativeSignature booleanInt = GlNativeSignature.of(GlNativeKind.UINT8, GlNativeKind.SINT32);

        // Each handler gets the call context, the raw argument block and the return slot; void
        // functions ignore ret, while value-returning ones must write through a
        // GlNativeCall.return helper of the matching kind.
        this.add("glGetError", intNoArgs, GlContractStatus.EXACT, GlThreadPolicy.ANY_THREAD,
            (context, args, ret) -> GlNativeCall.returnInt(ret, context.getError()));
        this.add("glGetIntegerv", voidIntPointer, GlContractStatus.EXACT, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatQueries.writeInteger(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.pointerArg(args, 1)));
        // Together with glGetError and glGetStringi, one of only three default contracts marked
        // ANY_THREAD; every other entry is RENDER_THREAD_ONLY.
        this.add("glGetString", pointerInt, GlContractStatus.EMULATED, GlThreadPolicy.ANY_THREAD,
            (context, args, ret) -> GlNativeCall.returnPointer(ret,
                this.strings.getString(GlNativeCall.intArg(args, 0), context)));
        this.add("glGetStringi", pointerTwoInt, GlContractStatus.EMULATED, GlThreadPolicy.ANY_THREAD,
            (context, args, ret) -> GlNativeCall.returnPointer(ret,
                this.strings.getStringi(
                    GlNativeCall.intArg(args, 0),
                    GlNativeCall.intArg(args, 1),
                    context)));

        this.add("glEnable", voidInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.enable(GlNativeCall.intArg(args, 0)));
        this.add("glDisable", voidInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.disable(GlNativeCall.intArg(args, 0)));
        this.add("glIsEnabled", booleanInt, GlContractStatus.EXACT, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlNativeCall.returnBoolean(ret, GlCompatFunctions.isEnabled(GlNativeCall.intArg(args, 0))));
        this.add("glViewport", voidFourInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.viewport(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.intArg(args, 1),
                GlNativeCall.intArg(args, 2),
                GlNativeCall.intArg(args, 3)));
        this.add("glScissor", voidFourInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.scissor(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.intArg(args, 1),
                GlNativeCall.intArg(args, 2),
                GlNativeCall.intArg(args, 3)));
        // These arguments are UINT8 slots read with booleanArg, unlike glStencilMask, which takes
        // its mask as a plain int.
        this.add("glDepthMask", GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.UINT8), GlContractStatus.VULKAN_TRANSLATED,
            GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.depthMask(GlNativeCall.booleanArg(args, 0)));
        this.add("glDepthFunc", voidInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.depthFunc(GlNativeCall.intArg(args, 0)));
        this.add("glColorMask", GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.UINT8, GlNativeKind.UINT8, GlNativeKind.UINT8, GlNativeKind.UINT8),
            GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.colorMask(
                GlNativeCall.booleanArg(args, 0),
                GlNativeCall.booleanArg(args, 1),
                GlNativeCall.booleanArg(args, 2),
                GlNativeCall.booleanArg(args, 3)));
        this.add("glCullFace", voidInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.cullFace(GlNativeCall.intArg(args, 0)));
        this.add("glFrontFace", voidInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.frontFace(GlNativeCall.intArg(args, 0)));
        this.add("glPolygonOffset", voidTwoFloat, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.polygonOffset(
                GlNativeCall.floatArg(args, 0),
                GlNativeCall.floatArg(args, 1)));
        this.add("glClearColor", voidFourFloat, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.clearColor(
                GlNativeCall.floatArg(args, 0),
                GlNativeCall.floatArg(args, 1),
                GlNativeCall.floatArg(args, 2),
                GlNativeCall.floatArg(args, 3)));
        // The only default contract with a DOUBLE parameter; its handler reads it with doubleArg,
        // so the argument kind and the reader must stay in step.
        this.add("glClearDepth", voidDouble, GlContractStatus.EXACT, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.clearDepth(GlNativeCall.doubleArg(args, 0)));
        this.add("glClearStencil", voidInt, GlContractStatus.EXACT, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.clearStencil(GlNativeCall.intArg(args, 0)));
        this.add("glClear", voidInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.clear(GlNativeCall.intArg(args, 0)));

        this.add("glBlendFunc", voidTwoInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.blendFunc(GlNativeCall.intArg(args, 0), GlNativeCall.intArg(args, 1)));
        this.add("glBlendFuncSeparate", GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32),
            GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.blendFuncSeparate(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.intArg(args, 1),
                GlNativeCall.intArg(args, 2),
                GlNativeCall.intArg(args, 3)));
        this.add("glBlendEquation", voidInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.blendEquation(GlNativeCall.intArg(args, 0)));
        this.add("glBlendEquationSeparate", voidTwoInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.blendEquationSeparate(GlNativeCall.intArg(args, 0), GlNativeCall.intArg(args, 1)));
        this.add("glStencilFunc", GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32),
            GlContractStatus.EXACT, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.stencilFunc(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.intArg(args, 1),
                GlNativeCall.intArg(args, 2)));
        this.add("glStencilMask", voidInt, GlContractStatus.EXACT, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.stencilMask(GlNativeCall.intArg(args, 0)));
        this.add("glStencilOp", GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32),
            GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.stencilOp(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.intArg(args, 1),
                GlNativeCall.intArg(args, 2)));

        this.add("glActiveTexture", voidInt, GlContractStatus.EXACT, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.activeTexture(GlNativeCall.intArg(args, 0)));
        this.add("glBindTexture", voidTwoInt, GlContractStatus.EMULATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.bindTexture(GlNativeCall.intArg(args, 0), GlNativeCall.intArg(args, 1)));
        this.add("glPixelStorei", voidTwoInt, GlContractStatus.EXACT, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.pixelStore(GlNativeCall.intArg(args, 0), GlNativeCall.intArg(args, 1)));
        this.add("glTexParameteri", voidThreeInt, GlContractStatus.EMULATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.texParameter(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.intArg(args, 1),
                GlNativeCall.intArg(args, 2)));
        this.add("glTexParameterf", GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.FLOAT),
            GlContractStatus.EMULATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.texParameterf(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.intArg(args, 1),
                GlNativeCall.floatArg(args, 2)));
        this.add("glGenTextures", voidIntPointer, GlContractStatus.EMULATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.genTextures(GlNativeCall.intArg(args, 0), GlNativeCall.pointerArg(args, 1)));
        this.add("glDeleteTextures", voidIntPointer, GlContractStatus.EMULATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.deleteTextures(GlNativeCall.intArg(args, 0), GlNativeCall.pointerArg(args, 1)));
        this.add("glTexImage2D", voidEightIntPointer, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.texImage2D(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.intArg(args, 1),
                GlNativeCall.intArg(args, 2),
                GlNativeCall.intArg(args, 3),
                GlNativeCall.intArg(args, 4),
                GlNativeCall.intArg(args, 5),
                GlNativeCall.intArg(args, 6),
                GlNativeCall.intArg(args, 7),
                GlNativeCall.pointerArg(args, 8)));
        this.add("glTexSubImage2D", voidEightIntPointer, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.texSubImage2D(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.intArg(args, 1),
                GlNativeCall.intArg(args, 2),
                GlNativeCall.intArg(args, 3),
                GlNativeCall.intArg(args, 4),
                GlNativeCall.intArg(args, 5),
                GlNativeCall.intArg(args, 6),
                GlNativeCall.intArg(args, 7),
                GlNativeCall.pointerArg(args, 8)));
        this.add("glGetTexParameteriv", voidTwoIntPointer, GlContractStatus.EXACT, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.getTexParameteriv(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.intArg(args, 1),
                GlNativeCall.pointerArg(args, 2)));
        this.add("glGetTexLevelParameteriv", voidThreeIntPointer, GlContractStatus.EXACT, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.getTexLevelParameteriv(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.intArg(args, 1),
                GlNativeCall.intArg(args, 2),
                GlNativeCall.pointerArg(args, 3)));
        this.add("glGenerateMipmap", voidInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.generateMipmap(GlNativeCall.intArg(args, 0)));

        this.add("glGenBuffers", voidIntPointer, GlContractStatus.EMULATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.genBuffers(GlNativeCall.intArg(args, 0), GlNativeCall.pointerArg(args, 1)));
        this.add("glDeleteBuffers", voidIntPointer, GlContractStatus.EMULATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.deleteBuffers(GlNativeCall.intArg(args, 0), GlNativeCall.pointerArg(args, 1)));
        this.add("glBindBuffer", voidTwoInt, GlContractStatus.EMULATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.bindBuffer(GlNativeCall.intArg(args, 0), GlNativeCall.intArg(args, 1)));
        // The size argument is POINTER_SIZED, which keeps it apart from the 32-bit target and
        // usage ints on either side of it.
        this.add("glBufferData", voidPointerSized, GlContractStatus.EMULATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.bufferData(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.pointerSizedArg(args, 1),
                GlNativeCall.pointerArg(args, 2),
                GlNativeCall.intArg(args, 3)));

        this.add("glGenFramebuffers", voidIntPointer, GlContractStatus.EMULATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.genFramebuffers(GlNativeCall.intArg(args, 0), GlNativeCall.pointerArg(args, 1)));
        this.add("glDeleteFramebuffers", voidIntPointer, GlContractStatus.EMULATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.deleteFramebuffers(GlNativeCall.intArg(args, 0), GlNativeCall.pointerArg(args, 1)));
        this.add("glBindFramebuffer", voidTwoInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.bindFramebuffer(GlNativeCall.intArg(args, 0), GlNativeCall.intArg(args, 1)));
        this.add("glFramebufferTexture2D", voidFiveInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.framebufferTexture2D(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.intArg(args, 1),
                GlNativeCall.intArg(args, 2),
                GlNativeCall.intArg(args, 3),
                GlNativeCall.intArg(args, 4)));
        this.add("glFramebufferRenderbuffer", voidFourInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.framebufferRenderbuffer(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.intArg(args, 1),
                GlNativeCall.intArg(args, 2),
                GlNativeCall.intArg(args, 3)));
        // Uses intInt, one int in and one int out, and writes the status returned by
        // GlCompatFunctions into the return slot with returnInt.
        this.add("glCheckFramebufferStatus", intInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlNativeCall.returnInt(ret,
                GlCompatFunctions.checkFramebufferStatus(GlNativeCall.intArg(args, 0))));

        this.add("glGenRenderbuffers", voidIntPointer, GlContractStatus.EMULATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.genRenderbuffers(GlNativeCall.intArg(args, 0), GlNativeCall.pointerArg(args, 1)));
        this.add("glDeleteRenderbuffers", voidIntPointer, GlContractStatus.EMULATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.deleteRenderbuffers(GlNativeCall.intArg(args, 0), GlNativeCall.pointerArg(args, 1)));
        this.add("glBindRenderbuffer", voidTwoInt, GlContractStatus.EMULATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.bindRenderbuffer(GlNativeCall.intArg(args, 0), GlNativeCall.intArg(args, 1)));
        this.add("glRenderbufferStorage", voidFourInt, GlContractStatus.VULKAN_TRANSLATED, GlThreadPolicy.RENDER_THREAD_ONLY,
            (context, args, ret) -> GlCompatFunctions.renderbufferStorage(
                GlNativeCall.intArg(args, 0),
                GlNativeCall.intArg(args, 1),
                GlNativeCall.intArg(args, 2),
                GlNativeCall.intArg(args, 3)));

        // These names are registered but not advertised, so a lookup resolves to 0 and counts as a
        // missing request; registering them also reserves the names, so a later register call for
        // one of them throws.
        this.registerUnsupported("glCreateShader", intInt);
        this.registerUnsupported("glShaderSource", GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.POINTER, GlNativeKind.POINTER));
        this.registerUnsupported("glCompileShader", voidInt);
        this.registerUnsupported("glCreateProgram", intNoArgs);
        this.registerUnsupported("glAttachShader", voidTwoInt);
        this.registerUnsupported("glLinkProgram", voidInt);
        this.registerUnsupported("glUseProgram", voidInt);
        this.registerUnsupported("glGetShaderiv", voidTwoIntPointer);
        this.registerUnsupported("glGetProgramiv", voidTwoIntPointer);

        this.registerUnsupported("glDrawArrays", GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32));
        this.registerUnsupported("glDrawElements", GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.POINTER));
        this.registerUnsupported("glDrawArraysInstanced", GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32));
        this.registerUnsupported("glDrawElementsInstanced", GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.POINTER, GlNativeKind.SINT32));
        this.registerUnsupported("glMultiDrawElementsIndirect", GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.POINTER, GlNativeKind.SINT32, GlNativeKind.SINT32));
        this.registerUnsupported("glVertexAttribPointer", GlNativeSignature.of(GlNativeKind.VOID, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.SINT32, GlNativeKind.UINT8, GlNativeKind.SINT32, GlNativeKind.POINTER));
        this.registerUnsupported("glMapBuffer", GlNativeSignature.of(GlNativeKind.POINTER, GlNativeKind.SINT32, GlNativeKind.SINT32));
        // A signature with only the VOID return kind stands for a function that takes no
        // parameters.
        this.registerUnsupported("glFinish", GlNativeSignature.of(GlNativeKind.VOID));
        this.registerUnsupported("glHint", voidTwoInt);
    }

    /**
     * Builds the contract with the status UNSUPPORTED, the flag false and no handler; because the
     * flag is false, resolve returns 0 before any handler could be needed.
     */
    private void registerUnsupported(String name, GlNativeSignature signature) {
        this.register(new GlFunctionContract(name, signature, GlContractStatus.UNSUPPORTED,
            GlThreadPolicy.RENDER_THREAD_ONLY, false, null));
    }

    /**
     * Builds each advertised default with the flag true and a non-null handler, and goes through
     * register, so a repeated name in the default table throws from the constructor.
     */
    private void add(String name, GlNativeSignature signature, GlContractStatus status, GlThreadPolicy threadPolicy,
                     GlFunctionHandler handler) {
        this.register(new GlFunctionContract(name, signature, status, threadPolicy, true, handler));
    }
}
