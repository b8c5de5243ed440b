/*
 * Answers read-only questions about the active Vulkan device by reading static state published by
 * DeviceManager and querying the physical device. Every query first checks isAvailable, which
 * needs both a physical device and its properties. If either is missing, the query returns empty
 * or false instead of touching Vulkan. Format and feature checks accept only fixed names. Memory
 * totals combine heap sizes from the device's memory properties with allocation figures from
 * MemoryManager when one exists.
 */
package net.calnotix.internal.extension;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.calnotix.api.advanced.AdvancedVulkanAccess;
import net.calnotix.vulkan.device.Device;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.memory.MemoryManager;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkFormatProperties;
import org.lwjgl.vulkan.VkMemoryType;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;

/** Creates a defensive, read-only view from Vulkan's owned objects. */
final class AdvancedVulkanAccessImpl implements AdvancedVulkanAccess {
	private static final Map<String, Integer> FORMATS = Map.of(
			"r8_unorm", VK10.VK_FORMAT_R8_UNORM,
			"r8g8b8a8_unorm", VK10.VK_FORMAT_R8G8B8A8_UNORM,
			"r16g16b16a16_sfloat", VK10.VK_FORMAT_R16G16B16A16_SFLOAT,
			"b10g11r11_ufloat_pack32", VK10.VK_FORMAT_B10G11R11_UFLOAT_PACK32,
			"d24_unorm_s8_uint", VK10.VK_FORMAT_D24_UNORM_S8_UINT,
			"d32_sfloat", VK10.VK_FORMAT_D32_SFLOAT);

	/**
	 * Both static fields must be set before any query reaches Vulkan.
	 */
	@Override public boolean isAvailable() { return DeviceManager.physicalDevice != null && DeviceManager.deviceProperties != null; }

	@Override
	public Optional<DeviceInfo> device() {
		// The static field is read once, so the null check and the values used come from the same
		// device object.
		Device device = DeviceManager.device;
		if (!isAvailable() || device == null) return Optional.empty();
		return Optional.of(new DeviceInfo(device.deviceName, device.vendorIdString, device.driverVersion, device.vkVersion));
	}

	@Override
	public Optional<QueueInfo> queues() {
		if (!isAvailable()) return Optional.empty();
		return Optional.of(new QueueInfo(DeviceManager.getGraphicsQueue() != null, DeviceManager.getPresentQueue() != null,
				DeviceManager.getTransferQueue() != null, DeviceManager.getComputeQueue() != null));
	}

	@Override
	public boolean supportsFormat(String format) {
		// Names are trimmed and lower-cased, so " R8_UNORM " finds r8_unorm. A null or unlisted
		// name gives null, and the method returns false.
		Integer vkFormat = format == null ? null : FORMATS.get(format.trim().toLowerCase(Locale.ROOT));
		if (!isAvailable() || vkFormat == null) return false;
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkFormatProperties properties = VkFormatProperties.calloc(stack);
			VK10.vkGetPhysicalDeviceFormatProperties(DeviceManager.physicalDevice, vkFormat, properties);
			// A format counts as supported if either tiling mode offers sampling, storage, colour
			// attachment or depth-stencil attachment.
			int relevantFeatures = VK10.VK_FORMAT_FEATURE_SAMPLED_IMAGE_BIT | VK10.VK_FORMAT_FEATURE_STORAGE_IMAGE_BIT
					| VK10.VK_FORMAT_FEATURE_COLOR_ATTACHMENT_BIT | VK10.VK_FORMAT_FEATURE_DEPTH_STENCIL_ATTACHMENT_BIT;
			return (properties.linearTilingFeatures() & relevantFeatures) != 0
					|| (properties.optimalTilingFeatures() & relevantFeatures) != 0;
		}
	}

	@Override
	public boolean supportsFeature(String feature) {
		if (!isAvailable() || DeviceManager.device == null || feature == null) return false;
		Device device = DeviceManager.device;
		// Names must match exactly after trimming, with case kept: "samplerAnisotropy" matches,
		// "SamplerAnisotropy" falls to false.
		return switch (feature.trim()) {
			case "samplerAnisotropy" -> device.availableFeatures.features().samplerAnisotropy();
			case "logicOp" -> device.availableFeatures.features().logicOp();
			case "geometryShader" -> device.availableFeatures.features().geometryShader();
			case "tessellationShader" -> device.availableFeatures.features().tessellationShader();
			case "multiDrawIndirect" -> device.availableFeatures.features().multiDrawIndirect();
			case "wideLines" -> device.availableFeatures.features().wideLines();
			case "shaderDrawParameters" -> device.availableFeatures11.shaderDrawParameters();
			default -> false;
		};
	}

	@Override
	public Optional<MemoryInfo> memory() {
		if (!isAvailable() || DeviceManager.memoryProperties == null) return Optional.empty();
		long deviceLocal = 0;
		long hostVisible = 0;
		// Include every heap for a memory type, but do not double-count heaps
		// shared by multiple matching memory types.
		Set<Integer> deviceLocalHeaps = new HashSet<>();
		Set<Integer> hostVisibleHeaps = new HashSet<>();
		VkPhysicalDeviceMemoryProperties properties = DeviceManager.memoryProperties;
		for (int i = 0; i < properties.memoryTypeCount(); i++) {
			VkMemoryType type = properties.memoryTypes().get(i);
			int heapIndex = type.heapIndex();
			// Each memory type points at one heap, and that heap's size is what gets summed.
			long heapSize = properties.memoryHeaps().get(heapIndex).size();
			// The Set's add returns false for a heap already counted. For example, two
			// device-local types both on heap 0 of 8 GiB add 8 GiB once. A type that is both
			// device-local and host-visible adds its heap to both totals.
			if ((type.propertyFlags() & VK10.VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT) != 0 && deviceLocalHeaps.add(heapIndex)) {
				deviceLocal += heapSize;
			}
			if ((type.propertyFlags() & VK10.VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT) != 0 && hostVisibleHeaps.add(heapIndex)) {
				hostVisible += heapSize;
			}
		}
		long allocatedDevice = 0;
		long allocatedHost = 0;
		MemoryManager manager = MemoryManager.getInstance();
		if (manager != null) {
			// The manager reports megabytes, converted here to bytes, so 512 MB becomes 536870912.
			// Without a manager, both allocation figures stay 0.
			allocatedDevice = manager.getAllocatedDeviceMemoryMB() * 1024L * 1024L;
			allocatedHost = manager.getNativeMemoryMB() * 1024L * 1024L;
		}
		return Optional.of(new MemoryInfo(deviceLocal, hostVisible, allocatedDevice, allocatedHost));
	}
}
