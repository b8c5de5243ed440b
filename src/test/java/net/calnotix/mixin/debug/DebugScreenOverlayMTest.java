/*
 * Calls the F3 system-information hook directly, with a callback holding an immutable vanilla
 * list, and checks the lines it leaves as the return value. Vulkan is started first and shut down
 * in finally, so the memory figures come from a live device and later tests start clean.
 */
package net.calnotix.mixin.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import net.calnotix.Initializer;
import net.calnotix.vulkan.Vulkan;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The F3 system column gets the CalnoTix lines, appended to a copy of the list vanilla returned. */
class DebugScreenOverlayMTest {
    @Test
    void systemInformationGainsVersionAndMemoryLines() throws Exception {
        Vulkan.initVulkan();
        try {
            // Vanilla may hand back an immutable list.
            CallbackInfoReturnable<List<String>> cir = new CallbackInfoReturnable<>("getSystemInformation", true, List.of("Java: 17"));
            Method hook = DebugScreenOverlayM.class.getDeclaredMethod("addVulkanSystemInfo", CallbackInfoReturnable.class);
            hook.setAccessible(true);
            hook.invoke(new DebugScreenOverlayM(), cir);

            List<String> lines = cir.getReturnValue();
            // Expected order is the vanilla line, a blank separator and the version line, then
            // three memory lines whose MB figures vary between runs, so only their shape is
            // matched.
            assertEquals(List.of("Java: 17", "", "CalnoTix " + Initializer.getVersion()), lines.subList(0, 3));
            assertEquals(6, lines.size(), lines::toString);
            assertTrue(lines.get(3).matches("Off-heap: \\d+MB"), lines.get(3));
            assertTrue(lines.get(4).matches("NativeMemory: \\d+MB"), lines.get(4));
            assertTrue(lines.get(5).matches("DeviceMemory: \\d+MB"), lines.get(5));
        } finally {
            Vulkan.cleanUp();
        }
    }
}
