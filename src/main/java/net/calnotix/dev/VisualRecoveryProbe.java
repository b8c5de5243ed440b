/*
 * Once the world is fully rendered with no screen open, fixes the capture scene and then counts
 * consecutive ready ticks until capture may start. It runs only in dev mode with screen capture on
 * and a WORLD or CLOUDS target. The first ready tick locks time and weather on the client and on
 * the integrated server, and for CLOUDS also puts the player at a fixed position and view. After
 * the configured number of ready ticks, it sets the calnotix.devScreenCaptureReady system property
 * once.
 */
package net.calnotix.dev;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.calnotix.Initializer;
import net.calnotix.render.chunk.WorldRenderer;

/**
 * Dev-only capture scene controller. Locks time and weather (and, for the clouds target,
 * the camera) once the world is rendered, then flags capture readiness after enough
 * stable ticks.
 */
public final class VisualRecoveryProbe {
    private static int stableTicks;
    private static boolean announced;
    private static boolean sceneLocked;

    private VisualRecoveryProbe() {}

    public static void tick(Minecraft minecraft) {
        String target = System.getProperty("calnotix.devScreenCaptureTarget", "").trim();
        boolean cloudsTarget = "CLOUDS".equalsIgnoreCase(target);
        if (!Boolean.getBoolean("calnotix.devMode") || !Boolean.getBoolean("calnotix.devScreenCapture")
            || !("WORLD".equalsIgnoreCase(target) || cloudsTarget)) return;
        // Any tick that is not ready restarts the count, so readiness needs consecutive ticks;
        // sceneLocked is never cleared, so the scene is set up only once.
        if (minecraft.level == null || minecraft.player == null || minecraft.screen != null
            || WorldRenderer.getInstance() == null || WorldRenderer.getLevel() != minecraft.level
            || WorldRenderer.getInstance().getSectionGrid() == null) { stableTicks = 0; return; }
        if (!sceneLocked) {
            sceneLocked = true;
            if (cloudsTarget) {
                minecraft.player.setPos(0.5, 204.0, 13.5);
                minecraft.player.setYRot(180.0F);
                minecraft.player.setXRot(18.0F);
            }
            minecraft.level.setDayTime(6000L); minecraft.level.setRainLevel(0.0F);
            minecraft.level.setThunderLevel(0.0F);
            MinecraftServer server = minecraft.getSingleplayerServer();
            // Server-side changes run on the server thread through execute, and the two gamerule
            // changes stop the server from advancing daylight and weather again. The clouds
            // teleport repeats the client position and view on the server player.
            if (server != null) server.execute(() -> {
                ServerLevel world = server.getLevel(minecraft.level.dimension());
                if (world != null) {
                    if (cloudsTarget) {
                        ServerPlayer player = server.getPlayerList().getPlayer(minecraft.player.getUUID());
                        if (player != null)
                            player.teleportTo(world, 0.5, 204.0, 13.5, 180.0F, 18.0F);
                    }
                    world.setDayTime(6000L); world.setWeatherParameters(600000, 0, false, false);
                    world.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
                    world.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).set(false, server);
                }
            });
            Initializer.LOGGER.info("CALNOTIX_VISUAL_RECOVERY_SCENE_LOCK target={} time=6000 weather=clear cameraLocked={}", target, cloudsTarget);
        }
        ++stableTicks;
        // With the default of 30, a single interruption at tick 29 resets the count to 0, and
        // another 30 ready ticks are needed.
        int requiredTicks = Integer.getInteger("calnotix.devScreenCaptureStableTicks", 30);
        if (!announced && stableTicks >= requiredTicks) {
            announced = true; System.setProperty("calnotix.devScreenCaptureReady", "true");
            Initializer.LOGGER.info("CALNOTIX_VISUAL_RECOVERY_CAPTURE_READY target={} stableTicks={} sectionGrid=true", target, stableTicks);
        }
    }
}
