/*
 * Keeps a pure-Java copy of OpenGL pipeline state: blend, depth, stencil, clear values,
 * rasterization, viewport and scissor, object bindings and pixel-store parameters. Each setter
 * validates its arguments before writing anything. On a bad enum or value it records a GL-style
 * error code in the shared GlCompatErrors instance and leaves the affected fields unchanged, and
 * the boolean-returning setters also return false. Readers use the typed accessors at the end, or
 * getInteger and isEnabled, which dispatch on GL parameter names and record GL_INVALID_ENUM for
 * names not tracked here. Initial values are written only in reset, which the constructor calls
 * and which can be called again to return to that state and clear the errors.
 */
package net.calnotix.compat.opengl;

import java.util.Arrays;

/** Pure Java virtual GL state machine with GL-style error recording. */
public final class GlCompatState {
    /**
     * Sizes textureBindings and bounds activeTexture(), so texture units run from GL_TEXTURE0 up
     * to GL_TEXTURE0 + 31.
     */
    private static final int MAX_TEXTURE_UNITS = 32;

    /**
     * Final, so the same error log object survives every reset; reset empties it rather than
     * replacing it.
     */
    private final GlCompatErrors errors = new GlCompatErrors();
    /**
     * One 2D texture id per texture unit, indexed by activeTexture - GL_TEXTURE0.
     */
    private final int[] textureBindings = new int[MAX_TEXTURE_UNITS];

    /**
     * None of these fields have initializers; their starting values come only from reset, so any
     * new field must also be set there.
     */
    private boolean blendEnabled; private int blendSrcRgb; private int blendDstRgb; private int blendSrcAlpha; private int blendDstAlpha; private int blendEquationRgb; private int blendEquationAlpha;
    private boolean depthTestEnabled; private boolean depthWriteMask; private int depthCompareFunction; private float clearDepth;
    private boolean stencilTestEnabled; private StencilFaceState frontStencil; private StencilFaceState backStencil; private int clearStencil;
    private float clearColorRed; private float clearColorGreen; private float clearColorBlue; private float clearColorAlpha;
    private boolean cullEnabled; private int cullFace; private int frontFace; private int polygonMode; private boolean polygonOffsetEnabled; private boolean logicOpEnabled; private int logicOpFunction;
    private boolean colorMaskRed; private boolean colorMaskGreen; private boolean colorMaskBlue; private boolean colorMaskAlpha;
    private int viewportX; private int viewportY; private int viewportWidth; private int viewportHeight; private boolean scissorEnabled; private int scissorX; private int scissorY; private int scissorWidth; private int scissorHeight;
    /**
     * activeTexture holds the enum value GL_TEXTURE0 + n, not the unit index n; every array access
     * subtracts GL_TEXTURE0.
     */
    private int activeTexture; private int arrayBuffer; private int elementArrayBuffer; private int vertexArray; private int drawFramebuffer; private int readFramebuffer; private int renderbuffer; private int currentProgram;
    /**
     * Pixel-store parameters, written only through pixelStore, where alignments are limited to 1,
     * 2, 4 or 8 and the other values must be non-negative.
     */
    private int packAlignment; private int unpackAlignment; private int packRowLength; private int unpackRowLength; private int packSkipPixels; private int unpackSkipPixels; private int packSkipRows; private int unpackSkipRows;

    public GlCompatState() {
        reset();
    }

    /** Restores the initial state of every tracked domain and clears recorded errors. */
    public void reset() {
        // Clears the errors first so that reset itself leaves no error recorded.
        this.errors.clear();
        Arrays.fill(this.textureBindings, 0);
        this.blendEnabled = true;
        this.blendSrcRgb = GL.GL_SRC_ALPHA;
        this.blendDstRgb = GL.GL_ONE_MINUS_SRC_ALPHA;
        this.blendSrcAlpha = GL.GL_ONE;
        this.blendDstAlpha = GL.GL_ZERO;
        this.blendEquationRgb = GL.GL_FUNC_ADD;
        this.blendEquationAlpha = GL.GL_FUNC_ADD;
        this.depthTestEnabled = true;
        this.depthWriteMask = true;
        this.depthCompareFunction = GL.GL_LEQUAL;
        this.clearDepth = 1.0F;
        this.stencilTestEnabled = false;
        this.frontStencil = StencilFaceState.defaults();
        this.backStencil = StencilFaceState.defaults();
        this.clearStencil = 0;
        this.clearColorRed = 0.0F;
        this.clearColorGreen = 0.0F;
        this.clearColorBlue = 0.0F;
        this.clearColorAlpha = 0.0F;
        this.cullEnabled = true;
        this.cullFace = GL.GL_BACK;
        this.frontFace = GL.GL_CCW;
        this.polygonMode = GL.GL_FILL;
        this.polygonOffsetEnabled = false;
        this.logicOpEnabled = false;
        this.logicOpFunction = GL.GL_COPY;
        this.colorMaskRed = true;
        this.colorMaskGreen = true;
        this.colorMaskBlue = true;
        this.colorMaskAlpha = true;
        // Chained assignment sets all four viewport fields to zero.
        this.viewportX = this.viewportY = this.viewportWidth = this.viewportHeight = 0;
        this.scissorEnabled = false;
        this.scissorX = this.scissorY = this.scissorWidth = this.scissorHeight = 0;
        this.activeTexture = GL.GL_TEXTURE0;
        // Zero is the starting value for every object binding, the same value validBinding accepts
        // as a non-negative id.
        this.vertexArray = this.elementArrayBuffer = this.arrayBuffer = this.currentProgram = this.renderbuffer = this.readFramebuffer = this.drawFramebuffer = 0;
        // Both alignments start at 4, one of the values validAlignment accepts.
        this.packAlignment = this.unpackAlignment = 4;
        this.packRowLength = this.unpackRowLength = this.packSkipPixels = this.unpackSkipPixels = this.packSkipRows = this.unpackSkipRows = 0;
    }

    public GlCompatErrors errors() {
        return this.errors;
    }

    // Capability enables and disables.
    public boolean enable(int cap) {
        // Returns false, with GL_INVALID_ENUM recorded, when cap is not one of the seven tracked
        // capabilities.
        return this.setCapability(cap, true);
    }

    public boolean disable(int cap) {
        return this.setCapability(cap, false);
    }

    /**
     * An unknown cap yields false and records GL_INVALID_ENUM, so a false result alone does not
     * show whether the capability is disabled or unsupported.
     */
    public boolean isEnabled(int cap) {
        return switch (cap) {
            case GL.GL_BLEND -> this.blendEnabled;
            case GL.GL_DEPTH_TEST -> this.depthTestEnabled;
            case GL.GL_STENCIL_TEST -> this.stencilTestEnabled;
            case GL.GL_CULL_FACE -> this.cullEnabled;
            case GL.GL_POLYGON_OFFSET_FILL -> this.polygonOffsetEnabled;
            case GL.GL_COLOR_LOGIC_OP -> this.logicOpEnabled;
            case GL.GL_SCISSOR_TEST -> this.scissorEnabled;
            default -> this.unsupportedBoolean(cap);
        };
    }

    private boolean setCapability(int cap, boolean enabled) {
        switch (cap) {
            case GL.GL_BLEND -> this.blendEnabled = enabled;
            case GL.GL_DEPTH_TEST -> this.depthTestEnabled = enabled;
            case GL.GL_STENCIL_TEST -> this.stencilTestEnabled = enabled;
            case GL.GL_CULL_FACE -> this.cullEnabled = enabled;
            case GL.GL_POLYGON_OFFSET_FILL -> this.polygonOffsetEnabled = enabled;
            case GL.GL_COLOR_LOGIC_OP -> this.logicOpEnabled = enabled;
            case GL.GL_SCISSOR_TEST -> this.scissorEnabled = enabled;
            // The early return skips the final return true, so callers see false only for an
            // unsupported cap.
            default -> { this.errors.record(GL.GL_INVALID_ENUM); return false; }
        }
        return true;
    }

    /**
     * The argument is not read; the method exists so the switch in isEnabled can record an error
     * and still yield a value.
     */
    private boolean unsupportedBoolean(int value) {
        this.errors.record(GL.GL_INVALID_ENUM);
        return false;
    }

    // Color blend state setters.
    public boolean setBlendFunc(int src, int dst) {
        // Uses the same source and destination factors for RGB and alpha, e.g. (GL_ONE, GL_ZERO)
        // becomes (GL_ONE, GL_ZERO, GL_ONE, GL_ZERO).
        return this.setBlendFuncSeparate(src, dst, src, dst);
    }

    public boolean setBlendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        // All four factors are checked before any field is written, so one bad factor leaves all
        // four unchanged.
        if (!(isBlendFactor(srcRgb) && isBlendFactor(dstRgb) && isBlendFactor(srcAlpha) && isBlendFactor(dstAlpha))) {
            this.errors.record(GL.GL_INVALID_ENUM);
            return false;
        }
        this.blendSrcRgb = srcRgb;
        this.blendDstRgb = dstRgb;
        this.blendSrcAlpha = srcAlpha;
        this.blendDstAlpha = dstAlpha;
        return true;
    }

    public boolean setBlendEquation(int rgb, int alpha) {
        // Both equations are validated before either is stored, so the RGB and alpha equations
        // change together or not at all.
        if (!isBlendEquation(rgb) || !isBlendEquation(alpha)) {
            this.errors.record(GL.GL_INVALID_ENUM);
            return false;
        }
        this.blendEquationRgb = rgb;
        this.blendEquationAlpha = alpha;
        return true;
    }

    // Depth/stencil setters.
    public boolean setDepthFunc(int function) {
        // Accepts only values from GL_NEVER through GL_ALWAYS, as tested by isCompareFunction.
        if (!isCompareFunction(function)) { this.errors.record(GL.GL_INVALID_ENUM); return false; }
        this.depthCompareFunction = function;
        return true;
    }

    /**
     * Takes a plain boolean, so there is nothing to validate and no error can be recorded.
     */
    public void setDepthMask(boolean enabled) {
        this.depthWriteMask = enabled;
    }

    public boolean setClearDepth(double depth) {
        // NaN fails both ordered comparisons and therefore belongs outside [0, 1].
        if (!(depth >= 0.0 && depth <= 1.0)) { this.errors.record(GL.GL_INVALID_VALUE); return false; }
        // The range test runs on the double before it is narrowed to float, so the stored value
        // also lies within 0..1.
        this.clearDepth = (float) depth;
        return true;
    }

    /**
     * Applies to both faces through GL_FRONT_AND_BACK; reference and mask are stored exactly as
     * given.
     */
    public void setStencilFunc(int function, int reference, int mask) {
        this.setStencilFuncSeparate(GL.GL_FRONT_AND_BACK, function, reference, mask);
    }

    public void setStencilFuncSeparate(int face, int function, int reference, int mask) {
        // The function is checked before the face, so a call with both wrong records one
        // GL_INVALID_ENUM and returns at this first check.
        if (!isCompareFunction(function)) { this.errors.record(GL.GL_INVALID_ENUM); return; }
        if (!validStencilFace(face)) { this.errors.record(GL.GL_INVALID_ENUM); return; }
        // The two ifs are not exclusive: GL_FRONT_AND_BACK satisfies both and updates both faces,
        // while GL_FRONT or GL_BACK updates only one.
        if (face == GL.GL_FRONT || face == GL.GL_FRONT_AND_BACK)
            this.frontStencil = this.frontStencil.withFunction(function, reference, mask);
        if (face == GL.GL_BACK || face == GL.GL_FRONT_AND_BACK)
            this.backStencil = this.backStencil.withFunction(function, reference, mask);
    }

    public void setStencilMask(int mask) {
        this.setStencilMaskSeparate(GL.GL_FRONT_AND_BACK, mask);
    }

    public void setStencilMaskSeparate(int face, int mask) {
        // Write masks are any int; only the face enum can fail.
        if (!validStencilFace(face)) { this.errors.record(GL.GL_INVALID_ENUM); return; }
        if (face == GL.GL_FRONT || face == GL.GL_FRONT_AND_BACK)
            this.frontStencil = this.frontStencil.withWriteMask(mask);
        if (face == GL.GL_BACK || face == GL.GL_FRONT_AND_BACK)
            this.backStencil = this.backStencil.withWriteMask(mask);
    }

    public void setStencilOp(int fail, int depthFail, int pass) {
        this.setStencilOpSeparate(GL.GL_FRONT_AND_BACK, fail, depthFail, pass);
    }

    public void setStencilOpSeparate(int face, int fail, int depthFail, int pass) {
        // All three operations must be valid before the face is checked, and none is written
        // unless everything passes.
        if (!(isStencilOperation(fail) && isStencilOperation(depthFail) && isStencilOperation(pass))) {
            this.errors.record(GL.GL_INVALID_ENUM);
            return;
        }
        if (!validStencilFace(face)) { this.errors.record(GL.GL_INVALID_ENUM); return; }
        if (face == GL.GL_FRONT || face == GL.GL_FRONT_AND_BACK)
            this.frontStencil = this.frontStencil.withOperations(fail, depthFail, pass);
        if (face == GL.GL_BACK || face == GL.GL_FRONT_AND_BACK)
            this.backStencil = this.backStencil.withOperations(fail, depthFail, pass);
    }

    /**
     * Stored as given, with no range check and no error path.
     */
    public void setClearStencil(int value) {
        this.clearStencil = value;
    }

    // Rasterization, color, viewport, and binding setters.
    public void setClearColor(float red, float green, float blue, float alpha) {
        // Components are stored as given and not clamped; for example, 1.5F is kept as 1.5F.
        this.clearColorRed = red;
        this.clearColorGreen = green;
        this.clearColorBlue = blue;
        this.clearColorAlpha = alpha;
    }

    public boolean setLogicOp(int operation) {
        if (!isLogicOperation(operation)) { this.errors.record(GL.GL_INVALID_ENUM); return false; }
        this.logicOpFunction = operation;
        return true;
    }

    public void setCullFace(int face) {
        // Unlike setFrontFace, this also accepts GL_FRONT_AND_BACK.
        if (face != GL.GL_FRONT && face != GL.GL_BACK && face != GL.GL_FRONT_AND_BACK) {
            this.errors.record(GL.GL_INVALID_ENUM); return;
        }
        this.cullFace = face;
    }

    public void setFrontFace(int face) {
        if (face != GL.GL_CW && face != GL.GL_CCW) { this.errors.record(GL.GL_INVALID_ENUM); return; }
        this.frontFace = face;
    }

    public boolean setPolygonMode(int mode) {
        if (mode != GL.GL_POINT && mode != GL.GL_LINE && mode != GL.GL_FILL) {
            this.errors.record(GL.GL_INVALID_ENUM);
            return false;
        }
        this.polygonMode = mode;
        return true;
    }

    public void setColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        this.colorMaskRed = red;
        this.colorMaskGreen = green;
        this.colorMaskBlue = blue;
        this.colorMaskAlpha = alpha;
    }

    public void setViewport(int x, int y, int width, int height) {
        // Only negative sizes fail, and then x and y are not stored either; zero sizes and
        // negative x or y are accepted.
        if (width < 0 || height < 0) { this.errors.record(GL.GL_INVALID_VALUE); return; }
        this.viewportX = x; this.viewportY = y; this.viewportWidth = width; this.viewportHeight = height;
    }

    public void setScissorBox(int x, int y, int width, int height) {
        // Same rule as setViewport: any negative width or height rejects the whole box.
        if (width < 0 || height < 0) { this.errors.record(GL.GL_INVALID_VALUE); return; }
        this.scissorX = x; this.scissorY = y; this.scissorWidth = width; this.scissorHeight = height;
    }

    public void activeTexture(int texture) {
        // Valid range is GL_TEXTURE0 to GL_TEXTURE0 + 31; for example, GL_TEXTURE0 + 32 fails and
        // the current unit is kept.
        if (texture < GL.GL_TEXTURE0 || texture >= GL.GL_TEXTURE0 + MAX_TEXTURE_UNITS) {
            this.errors.record(GL.GL_INVALID_ENUM);
            return;
        }
        this.activeTexture = texture;
    }

    public void bindTexture2D(int texture) {
        // The index stays within 0..31 because activeTexture only holds values accepted by
        // activeTexture() or set by reset; for example, unit GL_TEXTURE0 + 3 writes slot 3.
        this.textureBindings[this.activeTexture - GL.GL_TEXTURE0] = texture;
    }

    public void bindArrayBuffer(int buffer) {
        // When the id is negative, validBinding records GL_INVALID_VALUE and the ternary writes
        // back the old binding, so the previous buffer stays bound.
        this.arrayBuffer = this.validBinding(buffer) ? buffer : this.arrayBuffer;
    }

    public void bindElementArrayBuffer(int buffer) {
        this.elementArrayBuffer = this.validBinding(buffer) ? buffer : this.elementArrayBuffer;
    }

    public void bindVertexArray(int array) {
        this.vertexArray = this.validBinding(array) ? array : this.vertexArray;
    }

    public void bindDrawFramebuffer(int framebuffer) {
        this.drawFramebuffer = this.validBinding(framebuffer) ? framebuffer : this.drawFramebuffer;
    }

    public void bindReadFramebuffer(int framebuffer) {
        this.readFramebuffer = this.validBinding(framebuffer) ? framebuffer : this.readFramebuffer;
    }

    public void bindRenderbuffer(int buffer) {
        this.renderbuffer = this.validBinding(buffer) ? buffer : this.renderbuffer;
    }

    /**
     * Follows the same keep-previous-on-negative rule as the bind methods.
     */
    public void useProgram(int program) {
        this.currentProgram = this.validBinding(program) ? program : this.currentProgram;
    }

    /**
     * Only the sign is checked; zero and any positive id pass, and no lookup of existing objects
     * is made.
     */
    private boolean validBinding(int id) {
        if (id < 0) { this.errors.record(GL.GL_INVALID_VALUE); return false; }
        return true;
    }

    public void pixelStore(int pname, int value) {
        // The value is checked before pname, so a negative value with an unknown pname records
        // GL_INVALID_VALUE rather than GL_INVALID_ENUM.
        if (value < 0) { this.errors.record(GL.GL_INVALID_VALUE); return; }
        switch (pname) {
            // An alignment such as 3 passes the sign check but fails validAlignment, which records
            // GL_INVALID_VALUE, and the old alignment is kept.
            case GL.GL_UNPACK_ALIGNMENT -> { if (this.validAlignment(value)) this.unpackAlignment = value; }
            case GL.GL_PACK_ALIGNMENT -> { if (this.validAlignment(value)) this.packAlignment = value; }
            case GL.GL_UNPACK_ROW_LENGTH -> this.unpackRowLength = value;
            case GL.GL_UNPACK_SKIP_PIXELS -> this.unpackSkipPixels = value;
            case GL.GL_UNPACK_SKIP_ROWS -> this.unpackSkipRows = value;
            case GL.GL_PACK_ROW_LENGTH -> this.packRowLength = value;
            case GL.GL_PACK_SKIP_PIXELS -> this.packSkipPixels = value;
            case GL.GL_PACK_SKIP_ROWS -> this.packSkipRows = value;
            default -> this.errors.record(GL.GL_INVALID_ENUM);
        }
    }

    /**
     * Returns false after recording GL_INVALID_VALUE, so callers only decide whether to store the
     * value.
     */
    private boolean validAlignment(int value) {
        if (value == 1 || value == 2 || value == 4 || value == 8) return true;
        this.errors.record(GL.GL_INVALID_VALUE);
        return false;
    }

    /**
     * Booleans come back as 1 or 0, for example GL_DEPTH_WRITEMASK; an unknown pname returns 0
     * with GL_INVALID_ENUM recorded, which a caller can tell apart from a real zero only through
     * the error log.
     */
    public int getInteger(int pname) {
        return switch (pname) {
            case GL.GL_BLEND_SRC_RGB -> this.blendSrcRgb;
            case GL.GL_BLEND_DST_RGB -> this.blendDstRgb;
            case GL.GL_BLEND_SRC_ALPHA -> this.blendSrcAlpha;
            case GL.GL_BLEND_DST_ALPHA -> this.blendDstAlpha;
            case GL.GL_BLEND_EQUATION_RGB -> this.blendEquationRgb;
            case GL.GL_BLEND_EQUATION_ALPHA -> this.blendEquationAlpha;
            case GL.GL_DEPTH_FUNC -> this.depthCompareFunction;
            case GL.GL_DEPTH_WRITEMASK -> this.depthWriteMask ? 1 : 0;
            case GL.GL_STENCIL_CLEAR_VALUE -> this.clearStencil;
            // The stencil names without BACK read the front face record, and the GL_STENCIL_BACK_
            // names read the back face record.
            case GL.GL_STENCIL_FUNC -> this.frontStencil.compareFunction;
            case GL.GL_STENCIL_VALUE_MASK -> this.frontStencil.compareMask;
            case GL.GL_STENCIL_REF -> this.frontStencil.reference;
            case GL.GL_STENCIL_WRITEMASK -> this.frontStencil.writeMask;
            case GL.GL_STENCIL_BACK_FUNC -> this.backStencil.compareFunction;
            case GL.GL_STENCIL_BACK_VALUE_MASK -> this.backStencil.compareMask;
            case GL.GL_STENCIL_BACK_REF -> this.backStencil.reference;
            case GL.GL_STENCIL_BACK_WRITEMASK -> this.backStencil.writeMask;
            case GL.GL_CULL_FACE_MODE -> this.cullFace;
            case GL.GL_FRONT_FACE -> this.frontFace;
            case GL.GL_UNPACK_ALIGNMENT -> this.unpackAlignment;
            case GL.GL_PACK_ALIGNMENT -> this.packAlignment;
            case GL.GL_UNPACK_ROW_LENGTH -> this.unpackRowLength;
            case GL.GL_UNPACK_SKIP_PIXELS -> this.unpackSkipPixels;
            case GL.GL_UNPACK_SKIP_ROWS -> this.unpackSkipRows;
            case GL.GL_PACK_ROW_LENGTH -> this.packRowLength;
            case GL.GL_PACK_SKIP_PIXELS -> this.packSkipPixels;
            case GL.GL_PACK_SKIP_ROWS -> this.packSkipRows;
            // Reports the texture bound on the currently active unit only, the same slot
            // bindTexture2D writes.
            case GL.GL_TEXTURE_BINDING_2D -> this.textureBindings[this.activeTexture - GL.GL_TEXTURE0];
            case GL.GL_ACTIVE_TEXTURE -> this.activeTexture;
            case GL.GL_ARRAY_BUFFER_BINDING -> this.arrayBuffer;
            case GL.GL_ELEMENT_ARRAY_BUFFER_BINDING -> this.elementArrayBuffer;
            case GL.GL_VERTEX_ARRAY_BINDING -> this.vertexArray;
            case GL.GL_DRAW_FRAMEBUFFER_BINDING -> this.drawFramebuffer;
            case GL.GL_READ_FRAMEBUFFER_BINDING -> this.readFramebuffer;
            case GL.GL_RENDERBUFFER_BINDING -> this.renderbuffer;
            case GL.GL_CURRENT_PROGRAM -> this.currentProgram;
            default -> this.unsupportedInteger(pname);
        };
    }

    /**
     * Supplies the 0 that getInteger returns for unknown names, after recording the error.
     */
    private int unsupportedInteger(int pname) {
        this.errors.record(GL.GL_INVALID_ENUM);
        return 0;
    }

    private static boolean validStencilFace(int face) { return face == GL.GL_FRONT || face == GL.GL_BACK || face == GL.GL_FRONT_AND_BACK; }
    /**
     * A range test that relies on the compare function constants forming one contiguous block from
     * GL_NEVER to GL_ALWAYS.
     */
    private static boolean isCompareFunction(int value) { return value >= GL.GL_NEVER && value <= GL.GL_ALWAYS; }
    private static boolean isBlendEquation(int value) { return switch (value) { case GL.GL_FUNC_ADD, GL.GL_FUNC_SUBTRACT, GL.GL_FUNC_REVERSE_SUBTRACT, GL.GL_MIN, GL.GL_MAX -> true; default -> false; }; }
    /**
     * Any of these fifteen factors is accepted for both source and destination, in both RGB and
     * alpha.
     */
    private static boolean isBlendFactor(int value) { return switch (value) { case GL.GL_ZERO, GL.GL_ONE, GL.GL_SRC_COLOR, GL.GL_ONE_MINUS_SRC_COLOR, GL.GL_DST_COLOR, GL.GL_ONE_MINUS_DST_COLOR, GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA, GL.GL_DST_ALPHA, GL.GL_ONE_MINUS_DST_ALPHA, GL.GL_CONSTANT_COLOR, GL.GL_ONE_MINUS_CONSTANT_COLOR, GL.GL_CONSTANT_ALPHA, GL.GL_ONE_MINUS_CONSTANT_ALPHA, GL.GL_SRC_ALPHA_SATURATE -> true; default -> false; }; }
    /**
     * Used only by setStencilOpSeparate, where each of the three operations must be in this set.
     */
    private static boolean isStencilOperation(int value) { return switch (value) { case GL.GL_KEEP, GL.GL_ZERO, GL.GL_REPLACE, GL.GL_INCR, GL.GL_INCR_WRAP, GL.GL_DECR, GL.GL_DECR_WRAP, GL.GL_INVERT -> true; default -> false; }; }
    private static boolean isLogicOperation(int value) { return switch (value) { case GL.GL_CLEAR, GL.GL_AND, GL.GL_AND_REVERSE, GL.GL_COPY, GL.GL_AND_INVERTED, GL.GL_NOOP, GL.GL_XOR, GL.GL_OR, GL.GL_NOR, GL.GL_EQUIV, GL.GL_INVERT, GL.GL_OR_REVERSE, GL.GL_COPY_INVERTED, GL.GL_OR_INVERTED, GL.GL_NAND, GL.GL_SET -> true; default -> false; }; }

    public boolean blendEnabled() { return this.blendEnabled; }
    public int blendSrcRgb() { return this.blendSrcRgb; }
    public int blendDstRgb() { return this.blendDstRgb; }
    public int blendSrcAlpha() { return this.blendSrcAlpha; }
    public int blendDstAlpha() { return this.blendDstAlpha; }
    public int blendEquationRgb() { return this.blendEquationRgb; }
    public int blendEquationAlpha() { return this.blendEquationAlpha; }
    public boolean depthTestEnabled() { return this.depthTestEnabled; }
    public boolean depthWriteMask() { return this.depthWriteMask; }
    public int depthCompareFunction() { return this.depthCompareFunction; }
    public float clearDepth() { return this.clearDepth; }
    public boolean stencilTestEnabled() { return this.stencilTestEnabled; }
    /**
     * The record is immutable, so callers can hold it without later setters changing it; setters
     * swap in a new instance.
     */
    public StencilFaceState frontStencil() { return this.frontStencil; }
    public StencilFaceState backStencil() { return this.backStencil; }
    public int clearStencil() { return this.clearStencil; }
    public float clearColorRed() { return this.clearColorRed; }
    public float clearColorGreen() { return this.clearColorGreen; }
    public float clearColorBlue() { return this.clearColorBlue; }
    public float clearColorAlpha() { return this.clearColorAlpha; }
    public boolean cullEnabled() { return this.cullEnabled; }
    public int cullFace() { return this.cullFace; }
    public int frontFace() { return this.frontFace; }
    public int polygonMode() { return this.polygonMode; }
    public boolean polygonOffsetEnabled() { return this.polygonOffsetEnabled; }
    public boolean logicOpEnabled() { return this.logicOpEnabled; }
    public int logicOpFunction() { return this.logicOpFunction; }
    public boolean colorMaskRed() { return this.colorMaskRed; }
    public boolean colorMaskGreen() { return this.colorMaskGreen; }
    public boolean colorMaskBlue() { return this.colorMaskBlue; }
    public boolean colorMaskAlpha() { return this.colorMaskAlpha; }
    public boolean scissorEnabled() { return this.scissorEnabled; }
    public int scissorX() { return this.scissorX; }
    public int scissorY() { return this.scissorY; }
    public int scissorWidth() { return this.scissorWidth; }
    public int scissorHeight() { return this.scissorHeight; }
    public int viewportX() { return this.viewportX; }
    public int viewportY() { return this.viewportY; }
    public int viewportWidth() { return this.viewportWidth; }
    public int viewportHeight() { return this.viewportHeight; }
    public int activeTexture() { return this.activeTexture; }
    /**
     * Same slot calculation as bindTexture2D, reading the active unit's binding.
     */
    public int textureBinding2D() { return this.textureBindings[this.activeTexture - GL.GL_TEXTURE0]; }
    public int arrayBuffer() { return this.arrayBuffer; }
    public int elementArrayBuffer() { return this.elementArrayBuffer; }
    public int vertexArray() { return this.vertexArray; }
    public int drawFramebuffer() { return this.drawFramebuffer; }
    public int readFramebuffer() { return this.readFramebuffer; }
    public int renderbuffer() { return this.renderbuffer; }
    public int currentProgram() { return this.currentProgram; }
    public int packAlignment() { return this.packAlignment; }
    public int unpackAlignment() { return this.unpackAlignment; }
    public int unpackRowLength() { return this.unpackRowLength; }
    public int unpackSkipPixels() { return this.unpackSkipPixels; }
    public int unpackSkipRows() { return this.unpackSkipRows; }

    /** Per-face stencil function, read masks, write mask, and operations. */
    public record StencilFaceState(int compareFunction, int reference, int compareMask, int writeMask, int failOperation, int depthFailOperation, int passOperation) {
        /**
         * Compare mask and write mask of -1 have all bits set; the function is GL_ALWAYS with
         * reference 0 and every operation is GL_KEEP.
         */
        static StencilFaceState defaults() { return new StencilFaceState(GL.GL_ALWAYS, 0, -1, -1, GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP); }
        /**
         * Replaces the function, reference and compare mask, keeping the write mask and the three
         * operations from this instance.
         */
        StencilFaceState withFunction(int function, int reference, int mask) { return new StencilFaceState(function, reference, mask, this.writeMask, this.failOperation, this.depthFailOperation, this.passOperation); }
        /**
         * Changes only the write mask.
         */
        StencilFaceState withWriteMask(int mask) { return new StencilFaceState(this.compareFunction, this.reference, this.compareMask, mask, this.failOperation, this.depthFailOperation, this.passOperation); }
        /**
         * Changes only the fail, depth-fail and pass operations.
         */
        StencilFaceState withOperations(int fail, int depthFail, int pass) { return new StencilFaceState(this.compareFunction, this.reference, this.compareMask, this.writeMask, fail, depthFail, pass); }
    }
}
