/*
 * Drives and records a scripted GUI audit that acts only when dev mode is on and the debug camera
 * sequence kind is "gui_final". step puts the world into a named state (screen, window size, game
 * mode, inventory, a placed chest) and stores that name in last. draw, consecutivePause and trace
 * then use that name to gate or label their output. trace also notes the frame that last presented
 * a world image. capture writes that, along with the main pass framebuffers and the swap chain,
 * into a JSON file for each step. step must run before draw or consecutivePause produce anything.
 */
package net.calnotix.dev;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.calnotix.Initializer;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.framebuffer.Framebuffer;
import net.calnotix.vulkan.pass.MainPass;
import net.calnotix.vulkan.shader.Pipeline;
import net.calnotix.vulkan.texture.VulkanImage;
import net.calnotix.vulkan.util.ScreenshotUtil;

import org.lwjgl.glfw.GLFW;

public final class GuiFinalAudit {
    /**
     * Name of the current step as set by step; it starts empty, so draw and consecutivePause stay
     * silent until a matching step has run.
     */
    private static String last = "";
    /**
     * Frame serial, generation and dimension recorded by trace at the most recent
     * "stock_final_presented" point; capture copies them unchanged, and the dimension is "none"
     * when no client level existed then.
     */
    private static long lastWorldWriterFrame;
    private static long lastWorldWriterGeneration;
    private static String lastWorldWriterDimension = "";
    /**
     * Keys of draw combinations already logged; entries are only ever added, so each distinct
     * combination is logged once per process.
     */
    private static final Set<String> drawTraces = new HashSet<>();

    /**
     * Logs each distinct combination of step, shader, pipeline, GUI pass flag and projection type,
     * only in dimension GUI runs and only during a step whose name contains "_gui_".
     */
    public static void draw(String shader, Pipeline pipeline) {
        if (!active() || !Boolean.getBoolean("calnotix.devDimensionGui") || !last.contains("_gui_")) return;
        Minecraft m = Minecraft.getInstance();
        boolean gui = VRenderSystem.isGuiRenderPass();
        boolean skyScope = false;
        // A perspective projection matrix has 0 in m33 and an orthographic one has 1, so any
        // non-zero value is read as orthographic.
        boolean ortho = RenderSystem.getProjectionMatrix().m33() != 0;
        String key = last + ":" + shader + ":" + pipeline.name + ":" + gui + ":" + ortho;
        // Set.add returns false for a key seen before, which ends the call without logging.
        if (!drawTraces.add(key)) return;
        Initializer.LOGGER.info("DIMENSION_GUI_DRAW step={} dimension={} shader={} pipeline={} gui={} skyScope={} worldState={} orthographic={}",
                last, m.level.dimension().location(), shader, pipeline.name, gui, skyScope, "STOCK", ortho);
    }

    /**
     * Writes <step>_ownership.json into dir with the dimension, frame serial, open screen class
     * ("world" when none), the last world writer noted by trace, two main pass framebuffers and
     * the swap chain; a loaded client level is required because m.level is read directly.
     */
    public static void capture(Path dir, String step) throws IOException {
        if (!active() || !Boolean.getBoolean("calnotix.devDimensionGui")) return;
        JsonObject root = new JsonObject();
        Minecraft m = Minecraft.getInstance();
        root.addProperty("dimension", m.level.dimension().location().toString());
        root.addProperty("generation", 0L);
        root.addProperty("frame", Renderer.getInstance().getFrameSerial());
        root.addProperty("screen", m.screen == null ? "world" : m.screen.getClass().getName());
        root.addProperty("lastWorldWriter", "stock_final_presented");
        root.addProperty("lastWorldWriterFrame", lastWorldWriterFrame);
        root.addProperty("lastWorldWriterGeneration", lastWorldWriterGeneration);
        root.addProperty("lastWorldWriterDimension", lastWorldWriterDimension);
        MainPass pass = Renderer.getInstance().getMainPass();
        // Each field is read by reflection from the main pass's runtime class; a field missing
        // there or unreadable is recorded as "<name>Error" with the exception text, and the other
        // field is still attempted.
        for (String name : new String[] {"stableDisplayFramebuffer", "shaderFramebuffer"}) {
            try {
                Field f = pass.getClass().getDeclaredField(name);
                f.setAccessible(true);
                root.add(name, describe((Framebuffer) f.get(pass)));
            } catch (ReflectiveOperationException e) {
                root.addProperty(name + "Error", e.toString());
            }
        }
        root.add("presentTarget", describe(Renderer.getInstance().getSwapChain()));
        Files.writeString(dir.resolve(step + "_ownership.json"), new GsonBuilder().setPrettyPrinting().create().toJson(root));
    }

    /**
     * Returns an empty object for a null framebuffer, otherwise the color attachment's id, view
     * handle, name and size.
     */
    private static JsonObject describe(Framebuffer fb) {
        JsonObject out = new JsonObject();
        if (fb == null) return out;
        VulkanImage image = fb.getColorAttachment();
        out.addProperty("image", image.getId());
        out.addProperty("view", image.getImageView());
        out.addProperty("name", image.name);
        out.addProperty("width", image.width); out.addProperty("height", image.height);
        return out;
    }

    /**
     * Saves a screenshot and a JSON frame number on ticks 20, 21 and 22 while the "04_pause" step
     * is current, giving three consecutive ticks to compare; files go to calnotix.devCaptureDir or
     * run/calnotix/captures, and an I/O failure is rethrown unchecked.
     */
    public static void consecutivePause(int tick) {
        if (!active() || !Boolean.getBoolean("calnotix.devGuiPauseFrames") || !last.equals("04_pause") || tick < 20 || tick > 22) return;
        Path dir = Path.of(System.getProperty("calnotix.devCaptureDir", "run/calnotix/captures"));
        try {
            Files.createDirectories(dir);
            try (NativeImage image = ScreenshotUtil.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
                image.writeToFile(dir.resolve("consecutive_" + tick + ".png"));
            }
            Files.writeString(dir.resolve("consecutive_" + tick + ".json"), "{\"frame\":" + Renderer.getInstance().getFrameSerial() + "}");
        } catch (IOException e) { throw new RuntimeException(e); }
    }

    /**
     * The "stock_final_presented" point updates the world-writer fields on every call, before the
     * sampling check below can return.
     */
    public static void trace(String point) {
        if (!active()) return;
        long frame = Renderer.getInstance().getFrameSerial();
        if (point.equals("stock_final_presented")) {
            lastWorldWriterFrame = frame;
            lastWorldWriterGeneration = 0L;
            ClientLevel level = Minecraft.getInstance().level;
            lastWorldWriterDimension = level == null ? "none" : level.dimension().location().toString();
        }
        // Logging is sampled: only frames whose serial is a multiple of 60 are logged, e.g. 60 and
        // 120 but not 61.
        if (frame % 60 != 0) return;
        Framebuffer fb = Renderer.getInstance().getBoundFramebuffer();
        // With no bound framebuffer the log shows image and view 0 and target "null".
        VulkanImage image = fb == null ? null : fb.getColorAttachment();
        Minecraft m = Minecraft.getInstance();
        Initializer.LOGGER.info("GUI_FINAL_TRACE step={} frame={} generation={} point={} screen={} gui={} image={} view={} target={}",
                last, frame, 0L, point, m.screen == null ? "world" : m.screen.getClass().getSimpleName(), VRenderSystem.isGuiRenderPass(), image == null ? 0L : image.getId(), image == null ? 0L : image.getImageView(), image == null ? "null" : image.name);
    }

    public static boolean active() {
        return Boolean.getBoolean("calnotix.devMode")
                && "gui_final".equals(System.getProperty("calnotix.dev.debugCameraSequenceKind"));
    }

    /**
     * A repeated name or an inactive audit is ignored. Otherwise any open screen is closed, then
     * the name picks a branch: resize_, paused_, or the first matching substring among
     * creative/_gui_, chat, options, pause and container. A name matching none of these leaves the
     * world with no screen.
     */
    public static void step(String name) {
        if (!active() || name.equals(last)) {
            return;
        }
        // A level.dat must exist in the directory named by calnotix.devWorldSnapshot; with the
        // property unset the path "missing" is checked instead, so the step throws unless such a
        // file exists there.
        if (!Files.isRegularFile(Path.of(System.getProperty("calnotix.devWorldSnapshot", "missing"), "level.dat"))) {
            throw new IllegalStateException("GUI audit requires world transaction");
        }
        // last changes only after the snapshot check passes, so a failed call can be retried with
        // the same name.
        last = name;
        Minecraft m = Minecraft.getInstance();
        m.setScreen(null);
        if (name.startsWith("resize_")) {
            boolean small = name.endsWith("small");
            // Names ending in "small" get a 768x432 window and any other resize name 854x480; a
            // swap chain update is then scheduled and a pause screen opened.
            m.getWindow().setWindowed(small ? 768 : 854, small ? 432 : 480);
            Renderer.scheduleSwapChainUpdate();
            if (!(m.screen instanceof PauseScreen)) m.setScreen(new PauseScreen(true));
            // Resize and paused_ steps return here without writing the step log line.
            return;
        } else if (name.startsWith("paused_")) {
            // paused_ steps leave the world with no screen.
            return;
        } else {
            m.setScreen(null);
            if (name.contains("creative") || name.contains("_gui_")) {
                // The game mode is changed on the server thread and join waits for it, so the
                // local mode set next matches the server's.
                m.getSingleplayerServer().submit(() ->
                        m.getSingleplayerServer().getPlayerList().getPlayer(m.player.getUUID()).setGameMode(GameType.CREATIVE)).join();
                m.gameMode.setLocalMode(GameType.CREATIVE);
                // Hotbar slots 0 and 1 receive 64 stone and a Sharpness 3 diamond sword before the
                // creative inventory opens.
                m.player.getInventory().setItem(0, new ItemStack(Items.STONE, 64));
                ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
                sword.enchant(Enchantments.SHARPNESS, 3);
                m.player.getInventory().setItem(1, sword);
                m.setScreen(new CreativeModeInventoryScreen(m.player, m.player.connection.enabledFeatures(), m.options.operatorItemsTab().get()));
                if (Boolean.getBoolean("calnotix.devDimensionGui")) {
                    // Simulates a press and release of T, then types "stone" into the open
                    // creative screen one character at a time.
                    m.screen.keyPressed(GLFW.GLFW_KEY_T, 0, 0);
                    m.screen.keyReleased(GLFW.GLFW_KEY_T, 0, 0);
                    for (char c : "stone".toCharArray()) m.screen.charTyped(c, 0);
                }
                if (Boolean.getBoolean("calnotix.devGuiTooltip")) {
                    // The target point is computed in GUI-scaled units and multiplied by window
                    // size over screen size; for a 427x240 screen in an 854x480 window, x = (427 -
                    // 195) / 2 + 35 = 151, which becomes 302.
                    double x = (m.screen.width - 195) / 2.0 + 35.0;
                    double y = (m.screen.height - 136) / 2.0 + 120.0;
                    GLFW.glfwSetCursorPos(m.getWindow().getWindow(), x * m.getWindow().getWidth() / m.screen.width, y * m.getWindow().getHeight() / m.screen.height);
                }
            } else if (name.contains("chat")) {
                m.gui.getChat().addMessage(Component.literal("GUI audit: world behind chat / text / translucent background"));
                m.setScreen(new ChatScreen("GUI audit input cursor"));
            } else if (name.contains("options")) {
                m.setScreen(new OptionsScreen(new PauseScreen(true), m.options));
            } else if (name.contains("pause")) {
                m.setScreen(new PauseScreen(true));
            } else if (name.contains("container")) {
                // On the server thread, places a chest two blocks along +x from the player's
                // block, fills its first two slots and opens it for the player; join blocks the
                // client thread until that finishes.
                m.getSingleplayerServer().submit(() -> {
                    ServerPlayer player = m.getSingleplayerServer().getPlayerList().getPlayer(m.player.getUUID());
                    ServerLevel world = player.serverLevel();
                    BlockPos pos = BlockPos.containing(player.position()).offset(2, 0, 0);
                    world.setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
                    ChestBlockEntity chest = (ChestBlockEntity) world.getBlockEntity(pos);
                    chest.setItem(0, new ItemStack(Items.DIAMOND, 32));
                    chest.setItem(1, new ItemStack(Items.APPLE, 64));
                    player.openMenu(chest);
                }).join();
            }
        }
        Initializer.LOGGER.info("GUI_FINAL_STEP name={} screen={} stockRenderer=true", name, m.screen == null ? "world" : m.screen.getClass().getName());
    }
}
