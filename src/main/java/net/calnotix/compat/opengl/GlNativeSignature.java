/*
 * Describes a native call's return and argument kinds and builds the libffi call interface for
 * that shape. The array is copied in and out, and equality and hashing compare its contents, so
 * two signatures built from equal kinds are interchangeable as map keys and can share one call
 * interface.
 */
package net.calnotix.compat.opengl;

import java.util.Arrays;

import org.lwjgl.system.APIUtil;
import org.lwjgl.system.libffi.FFICIF;
import org.lwjgl.system.libffi.FFIType;
import org.lwjgl.system.libffi.LibFFI;

/// Immutable libffi shape used to generate a native trampoline.
public record GlNativeSignature(GlNativeKind returnKind, GlNativeKind[] argumentKinds) {

    public GlNativeSignature {
        // Copying keeps later writes to the caller's array out of the record; a null array throws
        // here.
        argumentKinds = argumentKinds.clone();
    }

    public static GlNativeSignature of(GlNativeKind returnKind, GlNativeKind... argumentKinds) {
        return new GlNativeSignature(returnKind, argumentKinds);
    }

    public FFICIF createCif() {
        return APIUtil.apiCreateCIF(
                LibFFI.FFI_DEFAULT_ABI,
                returnKind.ffiType(),
                Arrays.stream(argumentKinds).map(GlNativeKind::ffiType).toArray(FFIType[]::new));
    }

    @Override
    public GlNativeKind[] argumentKinds() {
        return argumentKinds.clone();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GlNativeSignature that)) {
            return false;
        }
        return returnKind == that.returnKind && Arrays.equals(argumentKinds, that.argumentKinds);
    }

    @Override
    public int hashCode() {
        // The hash is based on content to agree with equals; the record's generated hash would use
        // the array's identity hash.
        return 31 * returnKind.hashCode() + Arrays.hashCode(argumentKinds);
    }
}
