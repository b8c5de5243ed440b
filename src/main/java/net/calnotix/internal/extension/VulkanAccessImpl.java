/*
 * Reports Vulkan state to extensions by reading the static renderer and device state on every
 * call.
 */
package net.calnotix.internal.extension;

import java.util.Optional;

import net.calnotix.api.vulkan.VulkanAccess;
import net.calnotix.api.vulkan.VulkanDeviceAccess;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.device.DeviceManager;

final class VulkanAccessImpl implements VulkanAccess {
    @Override
    public boolean isInitialized() {
        return Renderer.getInstance() != null;
    }

    @Override
    public boolean isCompatibilityMode() {
        return isInitialized() && Vulkan.isCompatibilityInstanceMode();
    }

    @Override
    public Optional<VulkanDeviceAccess> device() {
        if (!isInitialized() || DeviceManager.deviceProperties == null) {
            return Optional.empty();
        }
        // The returned accessor reads DeviceManager.deviceProperties again each time it is called,
        // not when it is created.
        return Optional.of(() -> Optional.ofNullable(DeviceManager.deviceProperties.deviceNameString()));
    }
}
