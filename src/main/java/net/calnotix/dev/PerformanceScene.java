/*
 * Prepares a singleplayer world for repeatable performance measurement and tracks when a measured
 * step may begin. step() records the step name and starts probe recording. It also pins the client
 * player and fixes frame settings. On its first call it registers an entity-join filter and, on
 * the server thread, freezes game rules, removes mobs and builds the selected scene. settle()
 * removes every non-player entity not listed in the shared fixtures set and stops the server-side
 * player. ready() turns true five seconds after both the last step and the last chunk build, once
 * no chunk work is pending.
 */
package net.calnotix.dev;

import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.calnotix.render.chunk.WorldRenderer;

public final class PerformanceScene {
   /**
    * Name of the step last started, so step() ignores a repeated name.
    */
   private static String last = "";
   /**
    * Set by the first step() so that listener registration and world setup run only once.
    */
   private static boolean prepared;
   private static long lastStepNs;

   /**
    * Waits from the later of the last step and the last chunk build end. For example, a build
    * ending 3 s after a step delays readiness until 8 s after the step. A missing renderer or
    * dispatcher counts as no pending work.
    */
   public static boolean ready() { var wr = WorldRenderer.getInstance(); return System.nanoTime() - Math.max(lastStepNs, PerformanceChunks.lastBuildEndNs) >= 5_000_000_000L && (wr == null || wr.getTaskDispatcher() == null || !wr.getTaskDispatcher().hasPendingWork()); }

   /**
    * UUIDs of entities the scene spawns itself; settle() and onEntityJoin both leave these alone.
    */
   private static final Set<UUID> fixtures = new HashSet<>();

   public static void settle() {
      Minecraft mc = Minecraft.getInstance();
      // Runs on the server thread, and join() blocks the caller until the removal has finished.
      mc.getSingleplayerServer().submit(() -> {
         for (ServerLevel world : mc.getSingleplayerServer().getAllLevels()) {
            // Iterates a copy so that discarding does not change the collection being walked.
            for (Entity e : ImmutableList.copyOf(world.getAllEntities())) {
               if (!(e instanceof ServerPlayer) && !fixtures.contains(e.getUUID())) {
                  e.discard();
               }
            }
         }
         // Server-side copy of the local player; when it is absent, only the entity removal
         // happens.
         ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
         if (p != null) {
            p.setNoGravity(true);
            p.setDeltaMovement(0, 0, 0);
         }
      }).join();
   }

   private static void onEntityJoin(EntityJoinLevelEvent event) {
      // Cancels server-side joins of any non-player entity outside fixtures, so nothing new enters
      // the scene after setup; client-side joins pass through.
      if (!event.getLevel().isClientSide() && !(event.getEntity() instanceof Player) && !fixtures.contains(event.getEntity().getUUID())) {
         event.setCanceled(true);
      }
   }

   public static String scene() {
      // Only "entities", "water" and "forest" build anything in step(); the default "open" leaves
      // the terrain untouched.
      return System.getProperty("calnotix.performance.scene", "open");
   }

   public static void step(String step) {
      // Does nothing when probing is off or the name repeats, so calling this every frame records
      // only on a change.
      if (!PerformanceProbe.ENABLED || last.equals(step)) {
         return;
      }
      last = step;
      PerformanceChunks.scene = step;
      PerformanceProbe.beginRecording(step);
      // Recording has already begun when this check throws for a snapshot directory that lacks a
      // level.dat.
      if (!java.nio.file.Files.isRegularFile(java.nio.file.Path.of(System.getProperty("calnotix.devWorldSnapshot", "missing"), "level.dat"))) {
         throw new IllegalStateException("Benchmark requires world transaction");
      }
      Minecraft mc = Minecraft.getInstance();
      mc.player.setNoGravity(true);
      mc.player.setDeltaMovement(0, 0, 0);
      // A fixed cap of 260 with vsync off keeps frame times from following the display refresh.
      mc.options.framerateLimit().set(260);
      mc.options.enableVsync().set(false);
      if (!prepared) {
         prepared = true;
         MinecraftForge.EVENT_BUS.addListener(PerformanceScene::onEntityJoin);
         // join() blocks until the whole setup has run on the server thread.
         mc.getSingleplayerServer().submit(() -> {
            for (ServerLevel world : mc.getSingleplayerServer().getAllLevels()) {
               world.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_DAYLIGHT).set(false, mc.getSingleplayerServer());
               world.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_WEATHER_CYCLE).set(false, mc.getSingleplayerServer());
               world.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING).set(false, mc.getSingleplayerServer());
               for (Entity entity : ImmutableList.copyOf(world.getAllEntities())) {
                  if (entity instanceof Mob) {
                     entity.discard();
                  }
               }
            }
            ServerLevel world = mc.getSingleplayerServer().overworld();
            if (scene().equals("entities") || scene().equals("water") || scene().equals("forest")) {
               // The water pad uses radius 36, giving 73 by 73 columns around x -400, z 155; the
               // other scenes use 22, giving 45 by 45.
               int radius = scene().equals("water") ? 36 : 22;
               // Fills y 109 with stone and clears y 110 to 116 to air. In the water scene, y 110
               // is water inside a stone rim where |x+400| or |z-155| equals the radius.
               for (int x = -400 - radius; x <= -400 + radius; x++) for (int z = 155 - radius; z <= 155 + radius; z++) for (int y = 109; y <= 116; y++) world.setBlock(new net.minecraft.core.BlockPos(x,y,z), y==109 ? net.minecraft.world.level.block.Blocks.STONE.defaultBlockState() : y==110 && scene().equals("water") ? ((Math.abs(x + 400) == radius || Math.abs(z - 155) == radius) ? net.minecraft.world.level.block.Blocks.STONE.defaultBlockState() : net.minecraft.world.level.block.Blocks.WATER.defaultBlockState()) : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
               // Trunks sit every 5 blocks: tx runs from -419 to -384 (8 values) and tz from 146
               // to 171 (6 values), making 48 trees.
               if (scene().equals("forest")) for (int tx = -419; tx <= -381; tx += 5) for (int tz = 146; tz <= 174; tz += 5) {
                  for (int ty = 110; ty <= 115; ty++) world.setBlock(new net.minecraft.core.BlockPos(tx,ty,tz), net.minecraft.world.level.block.Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
                  // Leaves fill a 5 by 5 layer at y 114 to 117 and skip the trunk column at 114
                  // and 115, where the log already is. PERSISTENT keeps them from decaying.
                  for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int ty = 114; ty <= 117; ty++) if (dx != 0 || dz != 0 || ty > 115) world.setBlock(new net.minecraft.core.BlockPos(tx+dx,ty,tz+dz), net.minecraft.world.level.block.Blocks.OAK_LEAVES.defaultBlockState().setValue(net.minecraft.world.level.block.LeavesBlock.PERSISTENT, true), Block.UPDATE_ALL);
               }
               // Places 160 pigs in rows of 20 over 8 rows. For example, i = 45 gives x -404.5 and
               // z 153.5, since 45/20 is 2. Each UUID enters fixtures before addFreshEntity so the
               // join filter admits it.
               if (scene().equals("entities")) for (int i = 0; i < 160; i++) {
                  Pig pig = EntityType.PIG.create(world);
                  pig.setPos(-409.5 + i % 20, 110, 151.5 + i / 20);
                  pig.setNoAi(true); pig.setNoGravity(true); pig.setPersistenceRequired();
                  fixtures.add(pig.getUUID());
                  world.addFreshEntity(pig);
               }
            }
         }).join();
      }
      // Start time for ready()'s five-second wait.
      lastStepNs = System.nanoTime();
   }
}
