/*
 * Holds the GL strings as native UTF-8 buffers, one per enum, allocated once at construction.
 * getString returns the address of a pinned buffer, or reports GL_INVALID_ENUM and returns NULL
 * for an enum that was not pinned. Returned addresses stay valid only until free releases the
 * buffers.
 */
package net.calnotix.compat.opengl;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.opengl.GL11C.GL_EXTENSIONS;
import static org.lwjgl.opengl.GL11C.GL_INVALID_ENUM;
import static org.lwjgl.opengl.GL11C.GL_INVALID_VALUE;
import static org.lwjgl.opengl.GL11C.GL_RENDERER;
import static org.lwjgl.opengl.GL11C.GL_VENDOR;
import static org.lwjgl.opengl.GL11C.GL_VERSION;
import static org.lwjgl.opengl.GL20C.GL_SHADING_LANGUAGE_VERSION;

final class SemanticGlProviderStrings implements GlProviderStrings {
    private final Map<Integer, ByteBuffer> strings = new LinkedHashMap<>();
    private boolean freed;

    SemanticGlProviderStrings() {
        pin(GL_VENDOR, "CalnoTix");
        pin(GL_RENDERER, "CalnoTix Vulkan Compatibility Renderer");
        pin(GL_VERSION, "3.0 CalnoTix Compatibility");
        pin(GL_SHADING_LANGUAGE_VERSION, "1.50 CalnoTix Compatibility");
        // Even the empty extension string gets its own buffer, so getString(GL_EXTENSIONS) returns
        // a non-NULL pointer.
        pin(GL_EXTENSIONS, "");
    }

    private void pin(int name, String value) {
        strings.put(name, MemoryUtil.memUTF8(value));
    }

    @Override
    public long getString(int name, GlProviderCallContext context) {
        ByteBuffer value = strings.get(name);
        if (value == null) {
            context.error(GL_INVALID_ENUM);
            return MemoryUtil.NULL;
        }
        return MemoryUtil.memAddress(value);
    }

    @Override
    public long getStringi(int name, int index, GlProviderCallContext context) {
        // Only GL_EXTENSIONS is indexed; any other name reports GL_INVALID_ENUM.
        if (name != GL_EXTENSIONS) {
            context.error(GL_INVALID_ENUM);
            return MemoryUtil.NULL;
        }
        if (index != 0) {
            context.error(GL_INVALID_VALUE);
            return MemoryUtil.NULL;
        }
        // No extensions are advertised, so every index is out of range.
        context.error(GL_INVALID_VALUE);
        return MemoryUtil.NULL;
    }

    /**
     * Five strings are pinned at construction, and after free the count is 0.
     */
    int count() {
        return strings.size();
    }

    /**
     * Idempotent; every buffer was allocated by memUTF8 and must be released with memFree, after
     * which pointers handed out earlier are no longer valid.
     */
    void free() {
        if (freed) return;
        freed = true;
        for (ByteBuffer value : strings.values()) MemoryUtil.memFree(value);
        strings.clear();
    }
}
