/*
 * Appends lines to the debug screen's system information list: a blank separator, the mod version,
 * JVM non-heap usage and, when a MemoryManager instance exists, its native and device memory in
 * MB.
 */
package net.calnotix.mixin.debug;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.calnotix.Initializer;
import net.calnotix.vulkan.memory.MemoryManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DebugScreenOverlay.class)
public class DebugScreenOverlayM {

    @Inject(method = "getSystemInformation", at = @At("RETURN"), cancellable = true)
    private void addVulkanSystemInfo(CallbackInfoReturnable<List<String>> cir) {
        List<String> lines = cir.getReturnValue();
        // A null result is returned unchanged and gets no extra lines.
        if (lines == null) {
            return;
        }

        // The list is copied into a new ArrayList and set as the return value, so the additions
        // below work even if the original list rejects changes.
        lines = new ArrayList<>(lines);
        cir.setReturnValue(lines);

        lines.add("");
        lines.add(String.format(Locale.ROOT, "CalnoTix %s", Initializer.getVersion()));
        lines.add(String.format(Locale.ROOT, "Off-heap: %dMB", getOffHeapMemoryMb()));

        MemoryManager memoryManager = MemoryManager.getInstance();
        // Before the MemoryManager exists, its two lines are left out and the other lines still
        // appear.
        if (memoryManager != null) {
            lines.add(String.format(Locale.ROOT, "NativeMemory: %dMB", memoryManager.getNativeMemoryMB()));
            lines.add(String.format(Locale.ROOT, "DeviceMemory: %dMB", memoryManager.getAllocatedDeviceMemoryMB()));
        }
    }

    private long getOffHeapMemoryMb() {
        // Non-heap usage from the JVM memory bean, integer-divided down to whole MiB: 157,286,400
        // bytes gives 150.
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed() / (1024L * 1024L);
    }
}
