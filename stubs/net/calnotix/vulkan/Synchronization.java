// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.Synchronization (not rebuilt): only what CalnoTix calls.
// Tracks submitted command buffers; waitFences() waits for each fence, runs its completion once and
// returns the buffer to its pool. The renderer calls it every frame.
package net.calnotix.vulkan;

import java.util.ArrayList;
import java.util.List;

import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.queue.CommandPool;

import static org.lwjgl.vulkan.VK10.vkWaitForFences;

public class Synchronization {
    public static final Synchronization INSTANCE = new Synchronization();

    private final List<Tracked> tracked = new ArrayList<>();

    private record Tracked(CommandPool.CommandBuffer commandBuffer, Runnable onComplete) {
    }

    /** waitNow: wait for this buffer (and everything tracked) before returning. */
    public void addCommandBuffer(CommandPool.CommandBuffer commandBuffer, boolean waitNow, Runnable onComplete) {
        synchronized (this) {
            this.tracked.add(new Tracked(commandBuffer, onComplete));
        }
        if (waitNow) waitFences();
    }

    public void addCommandBuffer(CommandPool.CommandBuffer commandBuffer) {
        addCommandBuffer(commandBuffer, false, null);
    }

    public void waitFences() {
        List<Tracked> ready;
        synchronized (this) {
            if (this.tracked.isEmpty()) return;
            ready = new ArrayList<>(this.tracked);
            this.tracked.clear();
        }
        for (Tracked entry : ready) {
            Vulkan.checkResult(vkWaitForFences(DeviceManager.vkDevice, entry.commandBuffer.fence, true, -1L),
                    "Failed to wait for fence");
            entry.commandBuffer.reset();
            if (entry.onComplete != null) entry.onComplete.run();
        }
    }
}
