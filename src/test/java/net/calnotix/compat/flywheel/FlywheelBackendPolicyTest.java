/*
 * Checks the Flywheel backend rules and the adapter that enforces them. Only the off backend
 * passes, and the test expects its id to match even with padding and different case. GL backends,
 * the reserved Vulkan id and null are refused. The adapter is then fed an environment and run
 * through two enforcement passes, and its counters are checked. The second test leaves the backend
 * static holding the off backend.
 */
package net.calnotix.compat.flywheel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.engine_room.flywheel.impl.BackendManagerImpl;
import net.calnotix.compat.CompatEnvironment;
import org.junit.jupiter.api.Test;

class FlywheelBackendPolicyTest {
    @Test
    void onlyTheOffBackendIsAllowed() {
        // The padded, mixed-case id still counts as the off backend.
        assertTrue(FlywheelBackendPolicy.isBackendAllowed(" Flywheel:OFF "));
        assertFalse(FlywheelBackendPolicy.isBackendAllowed("flywheel:instancing"));
        assertFalse(FlywheelBackendPolicy.isBackendAllowed("flywheel:indirect"));
        assertFalse(FlywheelBackendPolicy.isBackendAllowed("calnotix:vulkan"));
        // A null id is refused rather than throwing.
        assertFalse(FlywheelBackendPolicy.isBackendAllowed(null));
        assertTrue(FlywheelBackendPolicy.isNativeGlBackend("flywheel:indirect"));
        assertFalse(FlywheelBackendPolicy.isNativeGlBackend("calnotix:vulkan"));
        assertTrue(FlywheelBackendPolicy.isReservedVulkanBackend("calnotix:vulkan"));
    }

    @Test
    void aChosenGlBackendIsPinnedBackToOff() {
        // Before any environment is observed, the adapter reports the absent marker.
        assertEquals("[flywheel-absent]", FlywheelCompatAdapter.currentBackendId());
        FlywheelCompatAdapter.observeEnvironment(new CompatEnvironment(
                true, "6.0.8", true, true, "1.0.5", true, false, null, false, null, false));
        BackendManagerImpl.backend = new BackendManagerImpl.Backend("flywheel:instancing");
        assertEquals("flywheel:instancing", FlywheelCompatAdapter.currentBackendId());

        // The first pass sees instancing, swaps in the off backend and counts one forced switch.
        FlywheelCompatAdapter.enforceSelectedBackend();
        assertSame(BackendManagerImpl.OFF_BACKEND, BackendManagerImpl.backend);
        assertEquals("flywheel:off", FlywheelCompatAdapter.lastBackendId());
        assertEquals(1, FlywheelCompatAdapter.forcedToOff());

        // The second pass finds off already chosen and counts it as an allowed selection.
        // Selections therefore reach 2 while the forced count stays at 1.
        FlywheelCompatAdapter.enforceSelectedBackend();
        assertEquals(2, FlywheelCompatAdapter.backendSelectionsObserved());
        assertEquals(1, FlywheelCompatAdapter.allowedSelections());
        assertEquals(1, FlywheelCompatAdapter.forcedToOff());
    }
}
