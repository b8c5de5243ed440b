/*
 * Holds one pending GL error code per instance. record keeps only the first error until
 * getAndClear or clear resets it, and peek reads without resetting.
 */
package net.calnotix.compat.opengl;

/** First-error-wins GL error storage. */
public final class GlCompatErrors {
    public static final int GL_NO_ERROR = 0;
    public static final int GL_INVALID_ENUM = 0x0500;
    public static final int GL_INVALID_VALUE = 0x0501;
    public static final int GL_INVALID_OPERATION = 0x0502;

    private int pendingError = GL_NO_ERROR;

    public void record(int error) {
        // Later errors are dropped while one is pending; recording GL_NO_ERROR changes nothing.
        if (pendingError == GL_NO_ERROR) {
            pendingError = error;
        }
    }

    public int getAndClear() {
        int error = pendingError;
        pendingError = GL_NO_ERROR;
        return error;
    }

    public int peek() {
        return pendingError;
    }

    public void clear() {
        pendingError = GL_NO_ERROR;
    }
}
