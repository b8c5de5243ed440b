/*
 * Records a three-vertex draw with the fast-blit pipeline into the renderer's current command
 * buffer, turning face culling off for the draw and restoring it afterwards. The pipeline must be
 * bound and its UBOs uploaded before vkCmdDraw, and the draw is counted and timed through
 * PerformanceProbe.
 */
package net.calnotix.vulkan.util;

import net.calnotix.dev.PerformanceProbe;
import net.calnotix.render.PipelineManager;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.shader.GraphicsPipeline;

import org.lwjgl.opengl.GL11;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VkCommandBuffer;

public class DrawUtil {
    public static void blitToScreen() {
        fastBlit();
    }

    private static void fastBlit(){
        GraphicsPipeline pipeline = PipelineManager.getFastBlitPipeline();

        // The flag is saved so the caller's culling state survives the blit.
        boolean cull = VRenderSystem.cull;
        VRenderSystem.disableCull();

        VRenderSystem.setPrimitiveTopologyGL(GL11.GL_TRIANGLES);

        Renderer renderer = Renderer.getInstance();
        renderer.bindGraphicsPipeline(pipeline);
        renderer.uploadAndBindUBOs(pipeline);

        VkCommandBuffer commandBuffer = Renderer.getCommandBuffer();
        PerformanceProbe.count(PerformanceProbe.Count.DRAWS);
        long startTime = PerformanceProbe.start(PerformanceProbe.Cpu.COMMAND_DRAW);
        try {
            // Single full-screen triangle
            VK11.vkCmdDraw(commandBuffer, 3, 1, 0, 0);
        } finally {
            // Stopping the probe in finally ends the timed section even when the draw call throws.
            PerformanceProbe.stop(PerformanceProbe.Cpu.COMMAND_DRAW, startTime);
        }

        // Both branches are explicit, so culling ends up exactly as it was before the blit.
        if(cull)
            VRenderSystem.enableCull();
        else
            VRenderSystem.disableCull();
    }
}
