/*
 * Reads typed arguments out of a libffi closure frame and writes typed results into its return
 * slot, with no allocation. `args` is the native array of pointers, one per argument, so each
 * reader first loads that argument's pointer through argumentAddress and then reads the value it
 * points to; the return helpers pass the value to LWJGL's closure-return writers.
 */
package net.calnotix.compat.opengl;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.APIUtil;
import org.lwjgl.system.MemoryUtil;

/// Small, allocation-free decoders for libffi closure frames.
final class GlNativeCall {

    private GlNativeCall() {
    }

    static long argumentAddress(long args, int index) {
        // Argument `index` has its pointer at args + index * pointer size; for example, index 2 on
        // a 64-bit build is read from args + 16.
        return MemoryUtil.memGetAddress(args + (long) index * PointerBuffer.POINTER_SIZE);
    }

    static int intArg(long args, int index) {
        return MemoryUtil.memGetInt(argumentAddress(args, index));
    }

    static boolean booleanArg(long args, int index) {
        // Any nonzero byte reads as true.
        return MemoryUtil.memGetByte(argumentAddress(args, index)) != 0;
    }

    static float floatArg(long args, int index) {
        return MemoryUtil.memGetFloat(argumentAddress(args, index));
    }

    static double doubleArg(long args, int index) {
        return MemoryUtil.memGetDouble(argumentAddress(args, index));
    }

    static long pointerArg(long args, int index) {
        return MemoryUtil.memGetAddress(argumentAddress(args, index));
    }

    static long pointerSizedArg(long args, int index) {
        long address = argumentAddress(args, index);
        // On a 32-bit build the int read is sign-extended when widened, so a stored 0xFFFFFFFF
        // comes back as -1.
        return PointerBuffer.POINTER_SIZE == 8
                ? MemoryUtil.memGetLong(address) : MemoryUtil.memGetInt(address);
    }

    static void returnInt(long ret, int value) {
        APIUtil.apiClosureRet(ret, value);
    }

    static void returnBoolean(long ret, boolean value) {
        APIUtil.apiClosureRet(ret, value);
    }

    static void returnPointer(long ret, long value) {
        APIUtil.apiClosureRetP(ret, value);
    }

    static void returnFloat(long ret, float value) {
        APIUtil.apiClosureRet(ret, value);
    }

    static void returnDouble(long ret, double value) {
        APIUtil.apiClosureRet(ret, value);
    }
}
