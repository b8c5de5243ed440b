// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.shader.descriptor.ImageDescriptor (not rebuilt): only what CalnoTix calls.
// A sampled image binding; the texture bound at its slot when the descriptors are written.
package net.calnotix.vulkan.shader.descriptor;

import net.calnotix.vulkan.texture.VulkanImage;
import static org.lwjgl.vulkan.VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL;

public class ImageDescriptor {
    private final int binding;
    public boolean useSampler = true;
    private VulkanImage image;

    public ImageDescriptor(int binding) {
        this.binding = binding;
    }

    public int getBinding() {
        return binding;
    }

    public int getType() {
        return VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER;
    }

    public VulkanImage getImage() {
        return image;
    }

    public long getImageView(VulkanImage image) {
        return image.getImageView();
    }

    public long getSampler(VulkanImage image) {
        return image.getSampler();
    }

    public int getLayout() {
        return VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL;
    }
}
