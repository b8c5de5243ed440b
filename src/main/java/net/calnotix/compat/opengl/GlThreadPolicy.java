package net.calnotix.compat.opengl;

/**
 * States which threads a GL entry point may be called from.
 */
public enum GlThreadPolicy {
    /** The call may run on any caller thread. */
    ANY_THREAD,
    /** The call must run on the render thread. */
    RENDER_THREAD_ONLY
}
