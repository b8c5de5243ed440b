package net.calnotix.fix;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.Platform;

/** The overlay-layer mitigation acts only on Windows; elsewhere it calls no Win32 function. */
class VulkanOverlayMitigationTest {
    @Test
    void outsideWindowsItLeavesTheProcessAlone() {
        assertNotEquals(Platform.WINDOWS, Platform.get());
        // A Win32 call (GetModuleHandle, SetEnvironmentVariableW) here ends in UnsatisfiedLinkError.
        assertDoesNotThrow(VulkanOverlayMitigation::applyEarly);
    }
}
