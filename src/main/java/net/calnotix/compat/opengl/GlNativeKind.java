/*
 * Names the native value kinds a GL export can take or return and maps each to its libffi type
 * descriptor; POINTER_SIZED becomes a signed integer as wide as a native pointer, 64-bit or 32-bit
 * by platform.
 */
package net.calnotix.compat.opengl;

import org.lwjgl.system.Pointer;
import org.lwjgl.system.libffi.FFIType;
import org.lwjgl.system.libffi.LibFFI;

public enum GlNativeKind {
    VOID,
    SINT32,
    UINT8,
    FLOAT,
    DOUBLE,
    POINTER,
    POINTER_SIZED;

    FFIType ffiType() {
        return switch (this) {
            case VOID -> LibFFI.ffi_type_void;
            case SINT32 -> LibFFI.ffi_type_sint32;
            case UINT8 -> LibFFI.ffi_type_uint8;
            case FLOAT -> LibFFI.ffi_type_float;
            case DOUBLE -> LibFFI.ffi_type_double;
            case POINTER -> LibFFI.ffi_type_pointer;
            case POINTER_SIZED -> Pointer.POINTER_SIZE == 8
            ? LibFFI.ffi_type_sint64 : LibFFI.ffi_type_sint32;
        };
    }
}
