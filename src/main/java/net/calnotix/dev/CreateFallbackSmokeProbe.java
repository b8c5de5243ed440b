/*
 * Places a short row of Create blocks beside the player on the integrated server, then waits until
 * the client world shows them before logging a pass. tick is called repeatedly. The first tick
 * that has a client level, a player and a singleplayer server requests placement. Later ticks,
 * once 20 attempts have passed, compare each placed position with the client's block state. A
 * missing mod or too few blocks logs a failure and throws.
 */
package net.calnotix.dev;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.calnotix.Initializer;
import net.calnotix.compat.CompatEnvironment;
import net.calnotix.compat.CompatModDetection;
import net.calnotix.compat.flywheel.FlywheelCompatAdapter;

/** Opt-in smoke fixture that places Create blocks next to the player in a singleplayer world. */
public final class CreateFallbackSmokeProbe {
    /**
     * Read once when the class loads.
     */
    private static final boolean ACTIVE = Boolean.getBoolean("calnotix.devCreateFallbackSmoke");
    private static final String[] CANDIDATES = {"shaft", "cogwheel", "large_cogwheel", "water_wheel"};
    /**
     * placementRequested makes the placement request happen only once; complete stops all later
     * ticks.
     */
    private static boolean placementRequested, complete;
    private static int attempts;
    private static List<PlacedBlock> placed = List.of();
    private record PlacedBlock(String id, Block block, BlockPos position) {}

    private CreateFallbackSmokeProbe() {}

    public static void tick() {
        // attempts counts every tick, including those before a world is loaded, so the 20-tick
        // wait may already be met.
        if (!ACTIVE || complete) return; attempts++;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        CompatEnvironment environment = CompatModDetection.snapshot();
        if (!environment.createLoaded() || !environment.flywheelLoaded()) fail("Create/Flywheel was not loaded for fallback smoke");
        MinecraftServer server = minecraft.getSingleplayerServer(); if (server == null) return;
        if (!placementRequested) { requestPlacement(server, minecraft.player.getUUID(), minecraft.player.blockPosition()); return; }
        if (attempts < 20) return;
        for (PlacedBlock block : placed) {
            BlockState state = minecraft.level.getBlockState(block.position());
            // Any block the client does not yet show ends this tick, and the check runs again on
            // the next one.
            if (state.getBlock() != block.block()) return;
        }
        complete = true;
        Initializer.LOGGER.info("CALNOTIX_CREATE_FALLBACK_SMOKE_PASS objects={} backend={} visualizationExpected=false", placed.stream().map(PlacedBlock::id).toList(), FlywheelCompatAdapter.currentBackendId());
    }

    private static void requestPlacement(MinecraftServer server, UUID playerId, BlockPos playerPosition) {
        // Candidate i goes i blocks past an origin three blocks along x from the player, so a
        // candidate that is not found leaves a gap.
        BlockPos origin = playerPosition.offset(3, 0, 0); List<PlacedBlock> selection = new ArrayList<>();
        for (int index = 0; index < CANDIDATES.length; index++) {
            ResourceLocation id = new ResourceLocation("create", CANDIDATES[index]);
            Block block = BuiltInRegistries.BLOCK.get(id);
            // The key check confirms the id is really registered rather than a default entry.
            if (block != Blocks.AIR && BuiltInRegistries.BLOCK.getKey(block).equals(id)) selection.add(new PlacedBlock(id.toString(), block, origin.offset(index, 0, 0)));
        }
        // At least three of the four candidates must be found.
        if (selection.size() < 3) fail("Create fallback fixture found fewer than three audited blocks: " + selection.size());
        placed = List.copyOf(selection); placementRequested = true;
        // Runs on the server thread; if the player is gone, nothing is placed and the client check
        // keeps returning early.
        server.execute(() -> { ServerPlayer player = server.getPlayerList().getPlayer(playerId); if (player == null) return; ServerLevel level = player.serverLevel(); for (PlacedBlock placedBlock : placed) level.setBlock(placedBlock.position(), placedBlock.block().defaultBlockState(), Block.UPDATE_ALL); Initializer.LOGGER.info("CALNOTIX_CREATE_FALLBACK_FIXTURE_PLACED ids={} origin={}", placed.stream().map(PlacedBlock::id).toList(), origin); });
    }
    private static void fail(String reason) { Initializer.LOGGER.error("CALNOTIX_CREATE_FALLBACK_SMOKE_FAIL reason={}", reason); throw new IllegalStateException(reason); }
}
