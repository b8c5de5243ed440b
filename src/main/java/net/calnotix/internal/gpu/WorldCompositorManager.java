package net.calnotix.internal.gpu;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Objects;

import net.calnotix.api.gpu.CompositorAccess;
import net.calnotix.api.gpu.CompositorRegistration;
import net.calnotix.api.gpu.GpuImageUsage;
import net.calnotix.api.gpu.GpuResourceException;
import net.calnotix.api.gpu.GpuResourceFailure;
import net.calnotix.api.gpu.GpuResourceState;
import net.calnotix.api.gpu.ManagedGpuImage;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.texture.VulkanImage;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkImageBlit;

import static org.lwjgl.vulkan.VK10.*;

/**
 * Single-owner world compositor. One extension at a time registers a managed COMPOSITOR_SOURCE
 * image; each frame, once that image is ACTIVE and content-ready, it is scaled over the main colour
 * target after the world's ray tracing work. Closing the image, or its ray tracing producer
 * failing, drops the registration.
 *
 * <p>Lock order: a registration's own monitor may be held when calling into this manager
 * (isActive), and the resource manager's monitor when invalidating an image (close), so this
 * manager holds its own monitor only around the current registration, never while calling out.</p>
 */
public final class WorldCompositorManager {
    public static final WorldCompositorManager INSTANCE = new WorldCompositorManager();

    private CompositorRegistrationImpl current;
    private volatile boolean shutDown;

    private WorldCompositorManager() {
    }

    public static CompositorAccess productionAccess(String ownerId) {
        Objects.requireNonNull(ownerId, "ownerId cannot be null");
        String owner = ownerId.trim();
        if (owner.isEmpty())
            throw new IllegalArgumentException("ownerId cannot be blank");
        return new CompositorAccess() {
            @Override
            public boolean isAvailable() {
                return INSTANCE.isAvailable();
            }

            @Override
            public CompositorRegistration setWorldSource(ManagedGpuImage source) {
                return INSTANCE.setWorldSource(owner, source);
            }
        };
    }

    boolean isAvailable() {
        return !shutDown && Renderer.getInstance() != null && ManagedGpuResourceManager.instance().isAvailable();
    }

    CompositorRegistration setWorldSource(String ownerId, ManagedGpuImage source) {
        if (!RenderSystem.isOnRenderThread())
            throw failure(GpuResourceFailure.WRONG_THREAD, "The world compositor must be used on the render thread");
        if (shutDown)
            throw failure(GpuResourceFailure.SHUTDOWN, "The world compositor has shut down");
        if (!isAvailable())
            throw failure(GpuResourceFailure.SERVICE_UNAVAILABLE,
                    "The world compositor is unavailable before renderer readiness");
        // Only production images of the same owner can be composited.
        if (!(source instanceof ManagedGpuImageImpl image) || image.manager() != ManagedGpuResourceManager.instance()
                || !image.ownerId().equals(ownerId))
            throw failure(GpuResourceFailure.OWNER_MISMATCH, "Compositor source belongs to a different addon owner");
        // A failed image has not completed successfully; a closing or closed one is gone.
        if (image.state() == GpuResourceState.FAILED)
            throw failure(GpuResourceFailure.IMAGE_NOT_READY, "Compositor source image failed");
        if (image.state() != GpuResourceState.ACTIVE)
            throw failure(GpuResourceFailure.RESOURCE_CLOSED, "Compositor source image is not active: " + image.state());
        if (!image.usage().contains(GpuImageUsage.COMPOSITOR_SOURCE))
            throw failure(GpuResourceFailure.INVALID_IMAGE, "Compositor sources need COMPOSITOR_SOURCE usage");
        synchronized (this) {
            if (current != null)
                throw failure(GpuResourceFailure.COMPOSITOR_ALREADY_OWNED,
                        "World compositor output is owned by " + current.ownerId());
            current = new CompositorRegistrationImpl(this, ownerId, image);
            return current;
        }
    }

    synchronized boolean isCurrent(CompositorRegistrationImpl registration) {
        return current == registration;
    }

    synchronized void release(CompositorRegistrationImpl registration, String ownerId, ManagedGpuImageImpl image) {
        if (current == registration)
            current = null;
    }

    /** Drops the registration whose source is this image (closing, or its producer failed). */
    void invalidateImage(ManagedGpuImageImpl image) {
        CompositorRegistrationImpl dropped;
        synchronized (this) {
            if (current == null || current.image() != image)
                return;
            dropped = current;
            current = null;
        }
        dropped.deactivate();
    }

    /** A memory-manager reset drops the registration; the service stays usable. */
    public void invalidateForMemoryManagerReset() {
        dropCurrent();
    }

    /** Renderer shutdown: drops the registration and refuses later ones. */
    public void shutdown() {
        shutDown = true;
        dropCurrent();
    }

    private void dropCurrent() {
        CompositorRegistrationImpl dropped;
        synchronized (this) {
            dropped = current;
            current = null;
        }
        if (dropped != null)
            dropped.deactivate();
    }

    /**
     * Called each frame after the world's ray tracing work: scales the source over the main colour
     * target, outside any render pass. Nothing happens without an ACTIVE, content-ready source.
     */
    public void composeWorld() {
        CompositorRegistrationImpl registration;
        synchronized (this) {
            registration = current;
        }
        Renderer renderer = Renderer.getInstance();
        if (registration == null || renderer == null || !Renderer.isRecording())
            return;
        ManagedGpuImageImpl image = registration.image();
        if (image.state() != GpuResourceState.ACTIVE || !image.contentReady())
            return;
        VulkanImage source = image.vulkanImage();
        VulkanImage target = renderer.getMainPass().getMainFramebuffer().getColorAttachment();
        VkCommandBuffer commands = Renderer.getCommandBuffer();
        boolean passEnded = renderer.getBoundRenderPass() != null;
        if (passEnded)
            renderer.endRenderPass(commands);
        RayTracingManager.checkpoint(commands, RayTracingManager.CHECKPOINT_BEFORE_COMPOSITOR);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            int sourceLayout = source.getCurrentLayout();
            int targetLayout = target.getCurrentLayout();
            VulkanImage.transitionLayout(stack, commands, source, sourceLayout, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
                    VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_ACCESS_MEMORY_WRITE_BIT,
                    VK_PIPELINE_STAGE_TRANSFER_BIT, VK_ACCESS_TRANSFER_READ_BIT);
            VulkanImage.transitionLayout(stack, commands, target, targetLayout, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                    VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_ACCESS_MEMORY_READ_BIT | VK_ACCESS_MEMORY_WRITE_BIT,
                    VK_PIPELINE_STAGE_TRANSFER_BIT, VK_ACCESS_TRANSFER_WRITE_BIT);
            VkImageBlit.Buffer blit = VkImageBlit.calloc(1, stack);
            blit.srcSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).layerCount(1);
            blit.srcOffsets(1).set(source.width, source.height, 1);
            blit.dstSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).layerCount(1);
            blit.dstOffsets(1).set(target.width, target.height, 1);
            vkCmdBlitImage(commands, source.getId(), VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
                    target.getId(), VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, blit, VK_FILTER_LINEAR);
            // The source goes back to shader reads (as ray tracing and uploads leave it); the
            // target back to colour-attachment use.
            VulkanImage.transitionLayout(stack, commands, source, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
                    VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL, VK_PIPELINE_STAGE_TRANSFER_BIT, 0,
                    VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_ACCESS_SHADER_READ_BIT);
            VulkanImage.transitionLayout(stack, commands, target, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                    VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL, VK_PIPELINE_STAGE_TRANSFER_BIT, VK_ACCESS_TRANSFER_WRITE_BIT,
                    VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT,
                    VK_ACCESS_COLOR_ATTACHMENT_READ_BIT | VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT);
        }
        RayTracingManager.checkpoint(commands, RayTracingManager.CHECKPOINT_AFTER_COMPOSITOR);
        if (passEnded)
            renderer.getMainPass().rebindMainTarget();
    }

    private static GpuResourceException failure(GpuResourceFailure failure, String diagnostic) {
        return new GpuResourceException(failure, diagnostic);
    }
}
