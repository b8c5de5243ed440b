// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.memory.MemoryTypes (not rebuilt): only what CalnoTix calls.
package net.calnotix.vulkan.memory;

import static org.lwjgl.vulkan.VK10.*;

public class MemoryTypes {
    /** Device-local memory; null until the renderer is up. */
    public static MemoryType GPU_MEM;
    /** Host-visible, coherent, persistently mapped memory; null until the renderer is up. */
    public static MemoryType HOST_MEM;

    public static void createMemoryTypes() {
        GPU_MEM = new MemoryType(MemoryType.Type.DEVICE_LOCAL, VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT, false);
        HOST_MEM = new MemoryType(MemoryType.Type.HOST_LOCAL,
                VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT, true);
    }
}
