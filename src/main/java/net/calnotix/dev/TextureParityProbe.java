/*
 * Once per run, when dev system properties enable it and the capture target matches the current
 * screen or world state, writes a JSON report on a fixed set of textures plus the local player's
 * skin. tick decides whether to run, builds the report and writes the file. describe looks each
 * location up in the texture manager, maps its GL id to a Vulkan-backed image, and records that
 * image's attributes and, optionally, a hash of its downloaded pixels. The static complete flag is
 * the only shared state, and it stops every later tick from writing again.
 */
package net.calnotix.dev;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.calnotix.Initializer;
import net.calnotix.gl.VkGlTexture;
import net.calnotix.vulkan.texture.ImageUtil;
import net.calnotix.vulkan.texture.VulkanImage;

import org.lwjgl.system.MemoryUtil;

/** Emits Vulkan texture identities and attributes for runtime parity checks. */
public final class TextureParityProbe {
    /**
     * Insertion order is kept so the report lists these entries in a stable order, with
     * player_skin appended after them.
     */
    private static final Map<String, ResourceLocation> TARGETS = new LinkedHashMap<>();
    /**
     * Set before the report is written, so a failed write still ends probing for the rest of the
     * run.
     */
    private static boolean complete;
    static {
        TARGETS.put("title_logo", new ResourceLocation("minecraft", "textures/gui/title/minecraft.png"));
        TARGETS.put("screen_background", new ResourceLocation("minecraft", "textures/gui/options_background.png"));
        TARGETS.put("creative_tab", new ResourceLocation("minecraft", "textures/gui/container/creative_inventory/tab_items.png"));
        TARGETS.put("block_atlas", TextureAtlas.LOCATION_BLOCKS);
    }

    private TextureParityProbe() {}

    public static void tick(Minecraft minecraft) {
        if (complete || !Boolean.getBoolean("calnotix.devMode")
            || !Boolean.getBoolean("calnotix.devTextureParityProbe")) return;
        if (minecraft.getTextureManager() == null) return;
        String target = System.getProperty("calnotix.devScreenCaptureTarget", "").trim();
        // WORLD and CLOUDS targets wait until a level and a player exist and no screen is open.
        if (("WORLD".equalsIgnoreCase(target) || "CLOUDS".equalsIgnoreCase(target))
            && (minecraft.level == null || minecraft.player == null || minecraft.screen != null)) return;
        // Any other non-empty target names a screen, so with no screen open the tick is skipped.
        if (!target.isEmpty() && minecraft.screen == null
            && !"WORLD".equalsIgnoreCase(target) && !"CLOUDS".equalsIgnoreCase(target)) return;
        // Such a target must equal the open screen's simple class name exactly; for example,
        // target TitleScreen skips ticks while any other screen is shown. An empty target passes
        // all three checks and runs at the first tick that has a texture manager.
        if (!target.isEmpty() && !"WORLD".equalsIgnoreCase(target) && !"CLOUDS".equalsIgnoreCase(target)
            && minecraft.screen != null && !minecraft.screen.getClass().getSimpleName().equals(target)) return;
        complete = true;
        JsonObject root = new JsonObject();
        root.addProperty("screen", minecraft.screen == null ? "WORLD" : minecraft.screen.getClass().getName());
        root.addProperty("readback", Boolean.getBoolean("calnotix.devTextureParityReadback"));
        JsonArray textures = new JsonArray();
        for (Map.Entry<String, ResourceLocation> entry : TARGETS.entrySet())
            textures.add(describe(minecraft, entry.getKey(), entry.getValue()));
        // The skin entry exists only when a player is loaded, so a report taken on a menu holds
        // just the four fixed entries.
        if (minecraft.player != null) textures.add(describe(minecraft, "player_skin", minecraft.player.getSkinTextureLocation()));
        root.add("textures", textures);
        // A relative path resolves against the working directory, and toAbsolutePath makes
        // getParent non-null even for a bare file name.
        Path output = Path.of(System.getProperty("calnotix.devTextureParityFile", "run/runtime_validation/visual_recovery/texture-parity.json"));
        try {
            Files.createDirectories(output.toAbsolutePath().getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(root));
        } catch (Exception e) { Initializer.LOGGER.warn("CALNOTIX_TEXTURE_PARITY_WRITE_FAIL file={}", output, e); }
        Initializer.LOGGER.info("CALNOTIX_TEXTURE_PARITY_PASS file={} screen={} entries={}", output, root.get("screen").getAsString(), textures.size());
    }

    /**
     * Without a Vulkan image behind the GL id, the entry stops at name, resource, class and GL id,
     * with vulkanImage false.
     */
    private static JsonObject describe(Minecraft minecraft, String name, ResourceLocation location) {
        JsonObject result = new JsonObject();
        result.addProperty("name", name);
        result.addProperty("resource", location.toString());
        AbstractTexture texture = minecraft.getTextureManager().getTexture(location);
        result.addProperty("textureClass", texture.getClass().getName());
        result.addProperty("glTextureId", texture.getId());
        VkGlTexture glTexture = VkGlTexture.getTexture(texture.getId());
        VulkanImage image = glTexture == null ? null : glTexture.getVulkanImage();
        if (image == null) { result.addProperty("vulkanImage", false); return result; }
        result.addProperty("vulkanImage", true);
        result.addProperty("imageHandle", image.getId());
        result.addProperty("imageView", image.getImageView());
        result.addProperty("width", image.width);
        result.addProperty("height", image.height);
        result.addProperty("format", image.format);
        result.addProperty("formatSize", image.formatSize);
        result.addProperty("mipLevels", image.mipLevels);
        result.addProperty("sampler", image.getSampler());
        result.addProperty("layout", image.getCurrentLayout());
        // Readback runs only when requested and the image is a non-empty colour image of at most
        // 64 MiB. The long cast keeps the product from overflowing int: 1024x1024 at formatSize 4
        // is 4 MiB and passes, so the int size below cannot overflow.
        if (Boolean.getBoolean("calnotix.devTextureParityReadback") && image.width > 0 && image.height > 0
            && image.formatSize > 0 && (long) image.width * image.height * image.formatSize <= 64L * 1024L * 1024L
            && !VulkanImage.isDepthOrStencilFormat(image.format)) {
            int size = image.width * image.height * image.formatSize;
            // Off-heap buffer that the download fills through its raw address; it is freed in
            // finally whether the download or the hashing fails.
            ByteBuffer readback = MemoryUtil.memAlloc(size);
            try { ImageUtil.downloadTexture(image, MemoryUtil.memAddress(readback));
                // Hashes every byte with 64-bit FNV-1a steps (xor, then multiply) and counts the
                // non-zero bytes, so two runs can compare image contents without storing any
                // pixels.
                long hash = 0xcbf29ce484222325L; int nonZero = 0;
                for (int i = 0; i < size; i++) {
                    int value = readback.get(i) & 0xff; hash ^= value; hash *= 0x100000001b3L; if (value != 0) ++nonZero;
                }
                result.addProperty("readbackFNV1a64", Long.toUnsignedString(hash)); result.addProperty("readbackNonZeroBytes", nonZero);
            } catch (Throwable t) { result.addProperty("readbackError", t.toString()); }
            finally { MemoryUtil.memFree(readback); }
        }
        return result;
    }
}
