/*
 * Runs a one-shot, client-tick-driven check of external visual invalidation against an integrated
 * server, switched on by system properties. Each tick() call moves through stages kept in static
 * fields: place a fixture block near the player on the server thread, wait until the client world
 * shows it, record the render section's generation and compiled block entities, then remove or
 * replace the block on the server and wait until the client world and the compiled section no
 * longer hold the old block entity. The service cases (dedup, offgrid, worker) skip the mutation
 * and call the invalidation service directly. finish() logs the service's counters and stops the
 * client unless screen capture is requested.
 */
package net.calnotix.dev;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.calnotix.Initializer;
import net.calnotix.render.chunk.RenderSection;
import net.calnotix.render.chunk.WorldRenderer;
import net.calnotix.render.invalidation.ExternalVisualInvalidationService;

public final class ExternalVisualInvalidationRuntimeProbe {
    /**
     * Read once at class load; Boolean.getBoolean is true only when the property's value is
     * "true", ignoring case.
     */
    private static final boolean ACTIVE =
            Boolean.getBoolean("calnotix.devExternalInvalidationProbe");
    /**
     * Selects the fixture: "stone", "chest" and the three service cases are handled directly, and
     * any other value is used as a block path in the "create" namespace.
     */
    private static final String CASE = System.getProperty("calnotix.devExternalInvalidationCase", "chest")
            .trim()
            .toLowerCase(Locale.ROOT);
    /**
     * "before" finishes at frame 90 without mutating, "replace" turns the block into stone, and
     * any other value, including the default "after", turns it into air.
     */
    private static final String STAGE = System.getProperty("calnotix.devExternalInvalidationStage", "after")
            .trim()
            .toLowerCase(Locale.ROOT);

    /**
     * These four flags advance in order and are never reset, so the probe runs once per JVM.
     */
    private static boolean fixtureRequested;
    private static boolean fixtureReady;
    private static boolean mutationRequested;
    private static boolean completed;
    /**
     * Counts only ticks after the fixture is ready and while no screen is open.
     */
    private static int frames;
    private static BlockPos origin;
    /**
     * The client-side instance seen when the fixture first appeared; later checks compare against
     * it by reference, not by position.
     */
    private static BlockEntity fixtureBlockEntity;
    private static ExternalVisualInvalidationService.Snapshot baseline;
    /**
     * The -1 defaults stay in place when no render section exists at the moment the fixture
     * becomes ready.
     */
    private static long buildGenerationBefore = -1L;
    private static int compiledBeBefore = -1;
    private static BlockPos serviceTarget;

    private ExternalVisualInvalidationRuntimeProbe() {
    }

    public static void tick() {
        // completed is set only by finish(), so nothing runs after the result has been logged.
        if (!ACTIVE || completed) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        MinecraftServer server = minecraft.getSingleplayerServer();
        // fail() throws, so a client without an integrated server never gets past this check.
        if (server == null) {
            fail("an integrated server is required for the real mutation path");
        }
        if (!fixtureRequested) {
            requestFixture(server, minecraft);
            return;
        }
        // Polled every tick until the client world reflects the server-side placement.
        if (!fixtureReady) {
            if (fixtureVisible(minecraft.level)) {
                fixtureReady = true;
                baseline = ExternalVisualInvalidationService.snapshot();
                // Both lookups are logged side by side so that the section returned by the
                // position lookup can be compared with the one returned by the resident-only
                // lookup.
                RenderSection section = WorldRenderer.getInstance().getSectionGrid() == null
                        ? null
                        : WorldRenderer.getInstance().getSectionGrid().getSectionAtBlockPos(origin);
                RenderSection residentSection = WorldRenderer.getInstance().getSectionGrid() == null
                        ? null
                        : WorldRenderer.getInstance().getSectionGrid().getSectionIfResident(
                                sectionX(origin), sectionY(origin), sectionZ(origin));
                // The generation and compiled block-entity count become the "before" values that
                // finish() reports.
                if (section != null) {
                    buildGenerationBefore = section.buildGeneration();
                    compiledBeBefore = section.getCompiledSection().getBlockEntities().size();
                }
                fixtureBlockEntity = minecraft.level.getBlockEntity(origin);
                Initializer.LOGGER.info("CALNOTIX_INVALIDATION_FIXTURE_READY case={} pos={} section={},{},{} be={} state={}",
                        CASE, origin,
                        sectionX(origin), sectionY(origin), sectionZ(origin),
                        describe(minecraft.level.getBlockEntity(origin)),
                        blockId(minecraft.level.getBlockState(origin)));
                Initializer.LOGGER.info("CALNOTIX_INVALIDATION_RESIDENT_DIAGNOSTIC requested={},{},{} unsafe={} strict={}",
                        sectionX(origin), sectionY(origin), sectionZ(origin),
                        describeSection(section), describeSection(residentSection));
            }
            return;
        }
        // An open screen pauses the probe and leaves frames unchanged, so the frame thresholds
        // count only unobstructed ticks.
        if (minecraft.screen != null) {
            return;
        }
        focusFixture(minecraft);
        frames++;
        // With stage "before", the probe captures the unmutated fixture at frame 90 and never
        // reaches the mutation step.
        if ("before".equals(STAGE) && frames >= 90) {
            finish(minecraft, "before");
            return;
        }
        if ("dedup".equals(CASE) || "offgrid".equals(CASE) || "worker".equals(CASE)) {
            runServiceContract(minecraft);
            return;
        }
        // The mutation is sent once, at frame 45; returning here means the earliest result check
        // can be at frame 90.
        if (!mutationRequested && frames >= 45 && !"before".equals(STAGE)) {
            mutationRequested = true;
            requestMutation(server, minecraft.player.getUUID());
            return;
        }
        if (mutationRequested && frames >= 90 && mutationVisible(minecraft.level)) {
            // Logs progress at frames 90, 120, 150 and so on while the probe waits for cleanup.
            if (frames % 30 == 0) {
                logCleanupWait();
            }
            // For a block-entity fixture, passing also requires the compiled section to drop the
            // old instance; a plain block finishes as soon as the world shows the change.
            if (isBlockEntityCase() && compiledOldIdentityPresent()) {
                if (frames >= 300) {
                    fail("compiled block-entity list retained the removed identity after 300 frames");
                }
                return;
            }
            finish(minecraft, "after");
        }
    }

    private static void requestFixture(MinecraftServer server, Minecraft minecraft) {
        // The client's player is looked up on the server by UUID, and the probe retries on the
        // next tick until the server knows that player.
        ServerPlayer clientPlayer = server.getPlayerList().getPlayer(minecraft.player.getUUID());
        if (clientPlayer == null) {
            return;
        }
        // floorDiv keeps negative coordinates in the right section: x = -5 gives section -1 and
        // center -16 + 8 = -8.
        int sectionX = Math.floorDiv(clientPlayer.blockPosition().getX(), 16);
        int sectionZ = Math.floorDiv(clientPlayer.blockPosition().getZ(), 16);
        int centerX = sectionX * 16 + 8;
        int centerZ = sectionZ * 16 + 8;
        // The fixture sits at the section's middle column, one block above the player's position.
        origin = new BlockPos(centerX,
                clientPlayer.blockPosition().getY() + 1,
                centerZ);
        ExternalVisualInvalidationService.setDiagnosticCenter(origin);
        fixtureRequested = true;
        // The UUID is passed as a string and the player is looked up again inside the task,
        // because the task runs later on the server thread.
        String playerId = clientPlayer.getStringUUID();
        // All world writes are queued onto the server thread rather than made from the client
        // tick.
        server.execute(() -> placeFixture(server, playerId));
    }

    private static void placeFixture(MinecraftServer server, String playerId) {
        ServerPlayer player = server.getPlayerList().getPlayer(UUID.fromString(playerId));
        if (player == null) {
            return;
        }
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        // The area is cleared first so leftover blocks, including a previous belt's east half,
        // cannot affect the test.
        clearArea(level, origin);
        if ("stone".equals(CASE) || "dedup".equals(CASE) || "offgrid".equals(CASE) || "worker".equals(CASE)) {
            level.setBlock(origin, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        } else if ("chest".equals(CASE)) {
            // The chest gets a stone block beneath it before it is placed.
            level.setBlock(origin.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(origin, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        } else {
            placeCreateFixture(level, CASE, origin);
        }
        player.setYRot(180.0F);
        player.setXRot(8.0F);
        Initializer.LOGGER.info("CALNOTIX_INVALIDATION_FIXTURE_PLACED case={} pos={} state={} be={}",
                CASE, origin, blockId(level.getBlockState(origin)), describe(level.getBlockEntity(origin)));
    }

    private static void placeCreateFixture(net.minecraft.server.level.ServerLevel level, String name, BlockPos pos) {
        Block block = registeredBlock(name);
        // registeredBlock returns AIR for an unknown id, so a missing block fails here rather than
        // placing air.
        if (block == Blocks.AIR) {
            fail("missing Create fixture block create:" + name);
        }
        // The belt is built as an east-facing, horizontal start and end pair, then
        // BeltBlock.initBelt is called by reflection on the start position; the controller's
        // beltLength is what fixtureVisible later waits on.
        if ("belt".equals(name)) {
            BlockState start = setProperty(block.defaultBlockState(), "part", "start");
            start = setProperty(start, "slope", "horizontal");
            start = setProperty(start, "facing", "east");
            BlockState end = setProperty(block.defaultBlockState(), "part", "end");
            end = setProperty(end, "slope", "horizontal");
            end = setProperty(end, "facing", "east");
            level.setBlock(pos, start, Block.UPDATE_ALL);
            level.setBlock(pos.east(), end, Block.UPDATE_ALL);
            try {
                Class<?> beltBlock = Class.forName("com.simibubi.create.content.kinetics.belt.BeltBlock");
                java.lang.reflect.Method initBelt = beltBlock.getMethod("initBelt",
                        net.minecraft.world.level.Level.class, BlockPos.class);
                initBelt.invoke(null, level, pos);
            } catch (ReflectiveOperationException exception) {
                fail("Create belt construction API failed: " + exception);
            }
            BlockEntity controller = level.getBlockEntity(pos);
            Initializer.LOGGER.info("CALNOTIX_INVALIDATION_BELT_STATE controller={} lengthField={}",
                    describe(controller), readField(controller, "beltLength"));
            return;
        }
        // Both the mixer and the press get a basin below them when one is registered.
        if ("mechanical_mixer".equals(name)) {
            Block basin = registeredBlock("basin");
            if (basin != Blocks.AIR) {
                level.setBlock(pos.below(), basin.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        if ("mechanical_press".equals(name)) {
            Block basin = registeredBlock("basin");
            if (basin != Blocks.AIR) {
                level.setBlock(pos.below(), basin.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        // The rope goes below the pulley after the pulley itself is placed.
        if ("rope_pulley".equals(name)) {
            Block rope = registeredBlock("rope");
            if (rope != Blocks.AIR) {
                level.setBlock(pos.below(), rope.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    private static void requestMutation(MinecraftServer server, UUID playerId) {
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) {
                return;
            }
            net.minecraft.server.level.ServerLevel level = player.serverLevel();
            // The old block entity is captured before setBlock so that its removed flag can be
            // logged afterwards.
            BlockEntity old = level.getBlockEntity(origin);
            boolean replace = "replace".equals(STAGE);
            level.setBlock(origin, replace ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            Initializer.LOGGER.info("CALNOTIX_INVALIDATION_MUTATION case={} pos={} replacement={} oldBE={} oldRemoved={} newState={} newBE={}",
                    CASE, origin, replace, describe(old),
                    old != null && old.isRemoved(),
                    blockId(level.getBlockState(origin)),
                    describe(level.getBlockEntity(origin)));
        });
    }

    private static void focusFixture(Minecraft minecraft) {
        // Runs every counted frame so the fixture stays in front of the camera and its section
        // stays in the rendered view.
        minecraft.player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                net.minecraft.world.phys.Vec3.atCenterOf(origin));
    }

    private static void runServiceContract(Minecraft minecraft) {
        // All requests are issued on frame 1, frames 2 and 3 leave time for them to be processed,
        // and the result is logged on frame 4.
        if (frames != 1) {
            if (frames >= 4) {
                finish(minecraft, CASE);
            }
            return;
        }
        if ("dedup".equals(CASE)) {
            serviceTarget = residentDiagnosticTarget(minecraft);
            // One hundred identical block requests go to the same target so the deduplicated
            // counter can be read in the summary.
            for (int i = 0; i < 100; i++) {
                ExternalVisualInvalidationService.invalidateBlock(minecraft.level, serviceTarget);
            }
        } else if ("offgrid".equals(CASE)) {
            // Shifting by 10,000 sections on X and Z targets a section far outside any loaded
            // area, which exercises the not-resident path.
            int x = sectionX(origin) + 10_000;
            int z = sectionZ(origin) - 10_000;
            ExternalVisualInvalidationService.invalidateSection(minecraft.level, x, sectionY(origin), z);
        } else {
            serviceTarget = residentDiagnosticTarget(minecraft);
            // The request is made from a thread other than the client thread; join waits up to one
            // second and does not fail if the thread is still running.
            Thread worker = new Thread(() -> ExternalVisualInvalidationService.invalidateBlock(minecraft.level, serviceTarget),
                    "calnotix-phase7-invalidation-worker");
            worker.start();
            try {
                worker.join(1_000L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                fail("worker invalidation interrupted");
            }
        }
    }

    private static BlockPos residentDiagnosticTarget(Minecraft minecraft) {
        // The argument is not used; the target is always the fixture origin.
        return origin;
    }

    private static String describeSection(RenderSection section) {
        // The offsets are in blocks, and shifting right by 4 converts them to section coordinates,
        // rounding down for negative values.
        return section == null ? "null"
                : (section.xOffset() >> 4) + "," + (section.yOffset() >> 4) + "," + (section.zOffset() >> 4);
    }

    private static boolean fixtureVisible(Level level) {
        // A belt counts as visible only once the client controller reports a positive beltLength;
        // a null or "unavailable" result fails the instanceof test.
        if ("belt".equals(CASE)) {
            BlockEntity controller = level.getBlockEntity(origin);
            return controller != null
                    && readField(controller, "beltLength") instanceof Number number
                    && number.intValue() > 0;
        }
        // Other fixtures need a non-air block with a block entity, and the stone-based cases only
        // need a non-air block.
        return (!level.getBlockState(origin).isAir() && level.getBlockEntity(origin) != null)
                || (("stone".equals(CASE) || "dedup".equals(CASE) || "offgrid".equals(CASE) || "worker".equals(CASE))
                && !level.getBlockState(origin).isAir());
    }

    private static boolean mutationVisible(Level level) {
        // Removal means air with no block entity; in the replace stage it means stone with no
        // block entity.
        boolean removed = level.getBlockState(origin).isAir() && level.getBlockEntity(origin) == null;
        if ("replace".equals(STAGE)) {
            removed = level.getBlockState(origin).is(Blocks.STONE)
                    && level.getBlockEntity(origin) == null;
        }
        return removed;
    }

    private static boolean isBlockEntityCase() {
        // True only when the fixture had a client block entity at the moment it became ready.
        return fixtureBlockEntity != null;
    }

    private static boolean compiledOldIdentityPresent() {
        if (fixtureBlockEntity == null || WorldRenderer.getInstance().getSectionGrid() == null) {
            return false;
        }
        RenderSection section = WorldRenderer.getInstance().getSectionGrid().getSectionAtBlockPos(origin);
        if (section == null) {
            return false;
        }
        // Reference equality detects a stale instance even if a new entity has since appeared at
        // the same position.
        for (BlockEntity entity : section.getCompiledSection().getBlockEntities()) {
            if (entity == fixtureBlockEntity) {
                return true;
            }
        }
        return false;
    }

    private static void logCleanupWait() {
        if (WorldRenderer.getInstance().getSectionGrid() == null) {
            return;
        }
        RenderSection section = WorldRenderer.getInstance().getSectionGrid().getSectionAtBlockPos(origin);
        if (section != null) {
            Initializer.LOGGER.info("CALNOTIX_INVALIDATION_CLEANUP_WAIT frame={} generation={} dirty={} containsBE={} compiledBE={} oldIdentityPresent={}",
                    frames, section.buildGeneration(), section.isDirty(), section.containsBlockEntities(),
                    section.getCompiledSection().getBlockEntities().size(),
                    compiledOldIdentityPresent());
        }
    }

    private static void finish(Minecraft minecraft, String resultStage) {
        // Guards against a second call, because the flag is set before anything that could throw.
        if (completed) {
            return;
        }
        completed = true;
        RenderSection section = null;
        if (WorldRenderer.getInstance().getSectionGrid() != null) {
            section = WorldRenderer.getInstance().getSectionGrid().getSectionAtBlockPos(origin);
        }
        ExternalVisualInvalidationService.Snapshot snapshot = ExternalVisualInvalidationService.snapshot();
        // The count is -1 when no section exists; compiledTypes stays "none" in that case and is
        // empty when the section has no entries.
        int compiledBeCount = section == null ? -1 : section.getCompiledSection().getBlockEntities().size();
        boolean oldInCompiled = false;
        String compiledTypes = "none";
        if (section != null) {
            StringBuilder types = new StringBuilder();
            for (BlockEntity entity : section.getCompiledSection().getBlockEntities()) {
                // Scans every entry and keeps whether the old instance was among them, while
                // building the type@position list.
                oldInCompiled |= entity == fixtureBlockEntity;
                if (types.length() > 0) {
                    types.append(',');
                }
                types.append(entity.getClass().getSimpleName()).append('@').append(entity.getBlockPos());
            }
            compiledTypes = types.toString();
        }
        Initializer.LOGGER.info("CALNOTIX_INVALIDATION_CASE_PASS case={} stage={} frames={} sectionGenerationBefore={} sectionGenerationAfter={} compiledBECount={} staleAttempts={} staleSuppressed={} requestsBlock={} requestsBE={} deduplicated={} resident={} notResident={}",
                CASE, resultStage, frames, buildGenerationBefore,
                section == null ? -1L : section.buildGeneration(), compiledBeCount,
                snapshot.staleBeRenderAttempts(), snapshot.staleBeRendersSuppressed(),
                snapshot.requestsBlock(), snapshot.requestsBlockEntity(),
                snapshot.deduplicatedRequests(), snapshot.residentSectionsDirtied(),
                snapshot.notResidentSections());
        Initializer.LOGGER.info("CALNOTIX_INVALIDATION_COMPILED_BE oldIdentityPresent={} entries={}",
                oldInCompiled, compiledTypes);
        Initializer.LOGGER.info("CALNOTIX_EXTERNAL_INVALIDATION_SUMMARY requestsBlock={} requestsSection={} requestsArea={} requestsBlockEntity={} requestsChunk={} deduplicated={} uniqueQueueMax={} residentSectionsDirtied={} notResidentSections={} staleWorldRequestsDropped={} staleBeRenderAttempts={} staleBeRendersSuppressed={} fullRebuildFallbacks={} drainCount={} virtualWorldIgnored={} nonRenderThreadDrainAttempts={}",
                snapshot.requestsBlock(), snapshot.requestsSection(), snapshot.requestsArea(),
                snapshot.requestsBlockEntity(), snapshot.requestsChunk(),
                snapshot.deduplicatedRequests(), snapshot.maxQueueSize(),
                snapshot.residentSectionsDirtied(), snapshot.notResidentSections(),
                snapshot.staleWorldRequestsDropped(), snapshot.staleBeRenderAttempts(),
                snapshot.staleBeRendersSuppressed(), snapshot.fullRebuildFallbacks(),
                snapshot.drainCount(), snapshot.virtualWorldIgnored(),
                snapshot.nonRenderThreadDrainAttempts());
        // This property is set before the stop check so a screen-capture step can see that the
        // scene is ready.
        System.setProperty("calnotix.devScreenCaptureReady", "true");
        Initializer.LOGGER.info("CALNOTIX_INVALIDATION_VISUAL_CAPTURE_READY case={} stage={}",
                CASE, resultStage);
        // When screen capture is enabled the client keeps running; otherwise the client is stopped
        // and the JVM exits with status 0.
        if (!Boolean.getBoolean("calnotix.devScreenCapture")) {
            minecraft.stop();
            System.exit(0);
        }
    }

    private static void clearArea(net.minecraft.server.level.ServerLevel level, BlockPos center) {
        // Clears 8 × 7 × 8 = 448 blocks, from three below to four above the center on X and Z and
        // from two below to four above on Y.
        for (int x = -3; x <= 4; x++) {
            for (int y = -2; y <= 4; y++) {
                for (int z = -3; z <= 4; z++) {
                    level.setBlock(center.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    private static Block registeredBlock(String path) {
        ResourceLocation id = new ResourceLocation("create", path);
        // BLOCK.get falls back to a default entry for unknown ids, so checking that the returned
        // block's key matches the request tells a real block from the fallback.
        Block block = BuiltInRegistries.BLOCK.get(id);
        return BuiltInRegistries.BLOCK.getKey(block).equals(id) ? block : Blocks.AIR;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState setProperty(BlockState state, String name, String value) {
        // The property is found by name on the block's state definition; fail() throws, so neither
        // a missing property nor an unparsable value reaches setValue.
        Property property = state.getBlock().getStateDefinition().getProperty(name);
        if (property == null) {
            fail("fixture block has no property " + name + ": " + blockId(state));
        }
        // getValue parses the string form, e.g. "east" for facing.
        Optional<?> selectedValue = property.getValue(value);
        if (selectedValue.isEmpty()) {
            fail("invalid " + name + "=" + value);
        }
        Comparable selected = (Comparable) selectedValue.get();
        return state.setValue(property, selected);
    }

    private static String blockId(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    private static String describe(BlockEntity entity) {
        // The identity hash tells apart different instances at the same position, such as the old
        // and the new block entity logged after a mutation.
        return entity == null
                ? "null"
                : entity.getClass().getSimpleName() + "@"
                + Integer.toHexString(System.identityHashCode(entity));
    }

    private static Object readField(Object object, String name) {
        if (object == null) {
            return null;
        }
        try {
            // Only fields declared on the runtime class itself are found; inherited fields give
            // "unavailable", as do other reflection failures.
            java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException exception) {
            return "unavailable";
        }
    }

    private static int sectionX(BlockPos pos) {
        // floorDiv rounds toward negative infinity, so block -1 is in section -1 and not section
        // 0.
        return Math.floorDiv(pos.getX(), 16);
    }

    private static int sectionY(BlockPos pos) {
        return Math.floorDiv(pos.getY(), 16);
    }

    private static int sectionZ(BlockPos pos) {
        return Math.floorDiv(pos.getZ(), 16);
    }

    private static void fail(String reason) {
        // The failure is logged with its marker before the exception propagates out of the caller.
        Initializer.LOGGER.error("CALNOTIX_EXTERNAL_INVALIDATION_FAIL reason={}", reason);
        throw new IllegalStateException(reason);
    }
}
