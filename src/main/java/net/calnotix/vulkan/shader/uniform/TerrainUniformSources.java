/*
 * Keeps an identity-based registry of supplier objects marked as built-in; stable checks
 * membership by reference rather than equals, and both calls ignore null.
 */
package net.calnotix.vulkan.shader.uniform;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class TerrainUniformSources {
    private static final Set<Object> STABLE = Collections.newSetFromMap(new IdentityHashMap<>());

    private TerrainUniformSources() {
    }

    public static void builtin(Object supplier) {
        if (supplier != null) STABLE.add(supplier);
    }

    public static boolean stable(Object supplier) {
        return supplier != null && STABLE.contains(supplier);
    }
}
