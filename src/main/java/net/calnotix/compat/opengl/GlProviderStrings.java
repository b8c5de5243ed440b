/*
 * Contract for answering glGetString and glGetStringi as native string pointers; EMPTY answers
 * every query with NULL and records no error through the context.
 */
package net.calnotix.compat.opengl;

import org.lwjgl.system.MemoryUtil;

interface GlProviderStrings {
    long getString(int name, GlProviderCallContext context);
    long getStringi(int name, int index, GlProviderCallContext context);

    GlProviderStrings EMPTY = new GlProviderStrings() {
        @Override
        public long getString(int name, GlProviderCallContext context) {
            return MemoryUtil.NULL;
        }

        @Override
        public long getStringi(int name, int index, GlProviderCallContext context) {
            return MemoryUtil.NULL;
        }
    };
}
