// Stand-in for the Vulkan renderer core's net.calnotix.render.texture.SpriteUpdateUtil (not rebuilt): only what CalnoTix calls.
// Images uploaded in the current batch go back to SHADER_READ_ONLY_OPTIMAL before it is submitted.
package net.calnotix.render.texture;

import java.util.LinkedHashSet;
import java.util.Set;

import net.calnotix.vulkan.texture.VulkanImage;

import org.lwjgl.system.MemoryStack;

import static org.lwjgl.vulkan.VK10.*;

public class SpriteUpdateUtil {
    private static final Set<VulkanImage> transitionedLayouts = new LinkedHashSet<>();
    private static boolean doUpload = true;

    public static void setDoUpload(boolean value) {
        doUpload = value;
    }

    public static boolean doUpload() {
        return doUpload;
    }

    public static synchronized void addTransitionedLayout(VulkanImage image) {
        transitionedLayouts.add(image);
    }

    public static synchronized void transitionLayouts() {
        if (transitionedLayouts.isEmpty()) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            for (VulkanImage image : transitionedLayouts) {
                if (image.getId() == 0L) continue;
                VulkanImage.transitionLayout(stack, ImageUploadHelper.INSTANCE.getOrStartCommandBuffer(), image,
                        image.getCurrentLayout(), VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL,
                        VK_PIPELINE_STAGE_TRANSFER_BIT, VK_ACCESS_TRANSFER_WRITE_BIT,
                        VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_ACCESS_SHADER_READ_BIT);
            }
        }
        transitionedLayouts.clear();
    }
}
