// Stand-in for the Vulkan renderer core's net.calnotix.render.texture.ImageUploadHelper (not rebuilt): only what CalnoTix calls.
// The command batch that image uploads are recorded into; submitted at frame end (or on flush), after
// the uploaded images are moved back to shader-read layout.
package net.calnotix.render.texture;

import net.calnotix.vulkan.queue.TransferBatch;

import org.lwjgl.vulkan.VkCommandBuffer;

public class ImageUploadHelper {
    public static ImageUploadHelper INSTANCE;

    private final TransferBatch batch = new TransferBatch();

    public VkCommandBuffer getOrStartCommandBuffer() {
        return this.batch.commandBuffer();
    }

    public TransferBatch batch() {
        return this.batch;
    }

    /** Runs once the image uploads recorded so far have completed on the GPU. */
    public void addCompletionCallback(Runnable callback) {
        this.batch.addCompletionCallback(callback);
    }

    public int pendingWorkCount() {
        return this.batch.pendingWorkCount();
    }

    public void submitCommands() {
        SpriteUpdateUtil.transitionLayouts();
        this.batch.submit();
    }
}
