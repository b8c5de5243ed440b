// Stand-in for the Vulkan renderer core's net.calnotix.gl.VkGlTexture (not rebuilt): only what CalnoTix calls.
// GL texture names over a table; level sizes and RGBA8 pixels are kept on the CPU, the Vulkan image is whatever callers set.
package net.calnotix.gl;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.calnotix.compat.opengl.GlCompatState;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.texture.VulkanImage;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.system.MemoryUtil;

import java.nio.ByteBuffer;

/**
 * Keeps texture names, the name bound on each unit, and each level's pixels as CPU-side RGBA8
 * bytes; the pixels never reach the Vulkan image, which only setVulkanImage assigns.
 */
public class VkGlTexture {
    private static final Int2ObjectOpenHashMap<VkGlTexture> TEXTURES = new Int2ObjectOpenHashMap<>();
    private static final int[] BOUND = new int[32];
    private static int nextId = 1;
    private static int activeUnit;

    private final int id;
    private final Int2IntOpenHashMap parameters = new Int2IntOpenHashMap();
    private final Int2ObjectOpenHashMap<Level> levels = new Int2ObjectOpenHashMap<>();
    private VulkanImage vulkanImage;

    private record Level(int width, int height, int internalFormat, byte[] pixels) {
    }

    private VkGlTexture(int id) {
        this.id = id;
    }

    public static int genTextureId() {
        int id = nextId++;
        TEXTURES.put(id, new VkGlTexture(id));
        return id;
    }

    public static void bindTexture(int id) {
        state().bindTexture2D(id);
        BOUND[activeUnit] = id;
    }

    public static void activeTexture(int unit) {
        state().activeTexture(unit);
        activeUnit = state().activeTexture() - GL13.GL_TEXTURE0;
    }

    public static void pixelStoreI(int pname, int value) {
        state().pixelStore(pname, value);
    }

    public static VkGlTexture getBoundTexture() {
        return TEXTURES.get(BOUND[activeUnit]);
    }

    public static VkGlTexture getTexture(int id) {
        return TEXTURES.get(id);
    }

    public static void glDeleteTextures(int id) {
        VkGlTexture texture = TEXTURES.remove(id);
        // A texture still attached to a framebuffer keeps its image until it is detached.
        if (texture != null) VkGlFramebuffer.ATTACHMENTS.retire(texture);
    }

    public static void texParameteri(int target, int pname, int value) {
        VkGlTexture bound = getBoundTexture();
        if (bound != null) bound.parameters.put(pname, value);
    }

    public static void texParameterf(int target, int pname, float value) {
        // The float is truncated to int, unlike glTexParameterf, which keeps fractional values.
        texParameteri(target, pname, (int) value);
    }

    public static int getTexParameteri(int target, int pname) {
        VkGlTexture bound = getBoundTexture();
        return bound == null ? 0 : bound.parameters.get(pname);
    }

    public static int getTexLevelParameter(int target, int level, int pname) {
        VkGlTexture bound = getBoundTexture();
        Level spec = bound == null ? null : bound.levels.get(level);
        if (spec == null) return 0;
        return switch (pname) {
            case GL11.GL_TEXTURE_WIDTH -> spec.width;
            case GL11.GL_TEXTURE_HEIGHT -> spec.height;
            case GL11.GL_TEXTURE_INTERNAL_FORMAT -> spec.internalFormat;
            default -> 0;
        };
    }

    public static void texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, long data) {
        VkGlTexture bound = getBoundTexture();
        if (bound == null) return;
        if ((long) width * height * 4L > Integer.MAX_VALUE) {
            state().errors().record(GL11.GL_INVALID_VALUE);
            return;
        }
        bound.levels.put(level, new Level(width, height, internalFormat, new byte[width * height * 4]));
        if (data != 0L) texSubImage2D(target, level, 0, 0, width, height, format, type, data);
    }

    public static void texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, ByteBuffer data) {
        texImage2D(target, level, internalFormat, width, height, border, format, type, data == null ? 0L : MemoryUtil.memAddress(data));
    }

    /** Copies 4-byte pixels, honouring the unpack row length and skips of compat state. */
    public static void texSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type, long data) {
        VkGlTexture bound = getBoundTexture();
        Level spec = bound == null ? null : bound.levels.get(level);
        if (spec == null || data == 0L || x < 0 || y < 0 || x + width > spec.width || y + height > spec.height) return;
        GlCompatState state = state();
        int rowPixels = state.unpackRowLength() > 0 ? state.unpackRowLength() : width;
        for (int row = 0; row < height; row++) {
            long source = data + ((long) (state.unpackSkipRows() + row) * rowPixels + state.unpackSkipPixels()) * 4L;
            ByteBuffer src = MemoryUtil.memByteBuffer(source, width * 4);
            src.get(spec.pixels, ((y + row) * spec.width + x) * 4, width * 4);
        }
    }

    /**
     * Does nothing, unlike glGenerateMipmap, which fills the lower levels from level 0; here only
     * levels given to texImage2D exist.
     */
    public static void generateMipmap(int target) {
    }

    /** Writes the level's pixels as tight RGBA8 rows. */
    public static void getTexImage(int target, int level, int format, int type, long pixels) {
        VkGlTexture bound = getBoundTexture();
        Level spec = bound == null ? null : bound.levels.get(level);
        if (spec != null && pixels != 0L) {
            MemoryUtil.memByteBuffer(pixels, spec.pixels.length).put(spec.pixels);
        }
    }

    public int getId() {
        return this.id;
    }

    public VulkanImage getVulkanImage() {
        return this.vulkanImage;
    }

    public void setVulkanImage(VulkanImage image) {
        this.vulkanImage = image;
    }

    int width() {
        Level spec = this.levels.get(0);
        return spec == null ? 0 : spec.width;
    }

    int height() {
        Level spec = this.levels.get(0);
        return spec == null ? 0 : spec.height;
    }

    int internalFormat() {
        Level spec = this.levels.get(0);
        return spec == null ? 0 : spec.internalFormat;
    }

    private static GlCompatState state() {
        return VRenderSystem.getCompatState();
    }
}
