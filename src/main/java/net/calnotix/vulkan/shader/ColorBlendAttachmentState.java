/*
 * Fills one Vulkan colour-blend attachment entry from a packed blend-state int. The write mask is
 * always applied. Blending is switched off when the packed state has it disabled or when the
 * colour format is an integer format. Otherwise the RGB and alpha factors and operations are
 * unpacked and copied across.
 */
package net.calnotix.vulkan.shader;

import net.calnotix.vulkan.texture.VulkanImage;

import org.lwjgl.vulkan.VkPipelineColorBlendAttachmentState;

final class ColorBlendAttachmentState {
    private ColorBlendAttachmentState() {
    }

    static void configure(VkPipelineColorBlendAttachmentState state, int colorFormat, int blendState, int colorWriteMask) {
        // The write mask is set before the early return, so channel masking still holds when
        // blending ends up disabled.
        state.colorWriteMask(colorWriteMask);
        // Vulkan does not blend integer colour attachments, so blending is forced off for them
        // even if the packed state asks for it.
        if (!PipelineState.BlendState.enable(blendState) || VulkanImage.isIntegerFormat(colorFormat)) {
            state.blendEnable(false);
            return;
        }

        state.blendEnable(true);
        state.srcColorBlendFactor(PipelineState.BlendState.getSrcRgbFactor(blendState));
        state.dstColorBlendFactor(PipelineState.BlendState.getDstRgbFactor(blendState));
        state.colorBlendOp(PipelineState.BlendState.blendOp(blendState));
        state.srcAlphaBlendFactor(PipelineState.BlendState.getSrcAlphaFactor(blendState));
        state.dstAlphaBlendFactor(PipelineState.BlendState.getDstAlphaFactor(blendState));
        state.alphaBlendOp(PipelineState.BlendState.blendAlphaOp(blendState));
    }
}
