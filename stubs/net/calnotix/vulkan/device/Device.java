// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.device.Device (not rebuilt): only what CalnoTix calls.
// The physical device with its properties and supported features, read once from the real device.
package net.calnotix.vulkan.device;

import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan11Features;

import static org.lwjgl.vulkan.VK10.*;

public class Device {
    public final VkPhysicalDevice physicalDevice;
    public final VkPhysicalDeviceProperties properties;
    public final String deviceName;
    public final String vendorIdString;
    public final String driverVersion;
    public final String vkVersion;
    public final VkPhysicalDeviceFeatures2 availableFeatures;
    public final VkPhysicalDeviceVulkan11Features availableFeatures11;

    Device(VkPhysicalDevice physicalDevice) {
        this.physicalDevice = physicalDevice;
        this.properties = VkPhysicalDeviceProperties.calloc();
        vkGetPhysicalDeviceProperties(physicalDevice, this.properties);
        this.availableFeatures = VkPhysicalDeviceFeatures2.calloc().sType$Default();
        this.availableFeatures11 = VkPhysicalDeviceVulkan11Features.calloc().sType$Default();
        this.availableFeatures.pNext(this.availableFeatures11.address());
        VK11.vkGetPhysicalDeviceFeatures2(physicalDevice, this.availableFeatures);
        this.deviceName = this.properties.deviceNameString();
        this.vendorIdString = String.format("0x%04X", this.properties.vendorID());
        int driver = this.properties.driverVersion();
        this.driverVersion = VK_VERSION_MAJOR(driver) + "." + VK_VERSION_MINOR(driver) + "." + VK_VERSION_PATCH(driver);
        int api = this.properties.apiVersion();
        this.vkVersion = VK_VERSION_MAJOR(api) + "." + VK_VERSION_MINOR(api) + "." + VK_VERSION_PATCH(api);
    }

    void free() {
        this.properties.free();
        this.availableFeatures.free();
        this.availableFeatures11.free();
    }
}
