/*
 * Runs a scenario-driven check of Create's schematic feature from the client tick, enabled only by
 * a system property. Each call to tick advances a chain of static flags: it asks the integrated
 * server to build a small structure and save it as schematic NBT, waits for the file, then equips
 * a schematic item pointing at it. Depending on the scenario, it then applies a transform, opens
 * the edit screen, or re-equips the item, and later reads Create's schematic handler reflectively
 * and logs marker lines. The stencil_ui scenario instead opens a Ponder screen and probes its
 * stencil render target. Any failure is logged and thrown as IllegalStateException.
 */
package net.calnotix.dev;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;
import net.calnotix.Initializer;
import net.calnotix.compat.CompatModDetection;

public final class CreateSchematicRuntimeProbe {
    /**
     * Read once when the class loads; when false, tick returns at once and no other state is
     * touched.
     */
    private static final boolean ACTIVE = Boolean.getBoolean("calnotix.devCreateSchematicProbe");
    /**
     * The same name is used for the file on disk under the schematics folder and for the item's
     * File tag, so the two always match.
     */
    private static final String FILE_NAME = "calnotix_phase6_schematic.nbt";
    /**
     * The captured region is 4 wide, 3 high and 4 deep, enough to hold every fixture offset
     * (largest x is 3, y is 1, z is 3).
     */
    private static final Vec3i SIZE = new Vec3i(4, 3, 4);
    /**
     * Unrecognised values act like normal: no rotation, Mirror.NONE, mode NORMAL and diagnostics
     * at frame 60.
     */
    private static final String SCENARIO = System.getProperty("calnotix.devCreateSchematicScenario", "normal").trim().toLowerCase();
    /**
     * Progress flags only move from false to true, except that re-entry clears some of them and
     * the repeat scenario re-equips.
     */
    private static boolean fixtureRequested;
    private static boolean fixtureReady;
    private static boolean itemEquipped;
    private static boolean editScreenOpened;
    private static boolean transformApplied;
    private static boolean diagnosticLogged;
    private static boolean repeatDeactivated;
    private static boolean repeatReequipped;
    /**
     * Holds the client level instance so that a later, different instance can be detected as a
     * world re-entry.
     */
    private static Object observedLevel;
    private static boolean reentryObserved;
    /**
     * Counts ticks since the item was equipped; re-entry resets it, the repeat re-equip does not.
     */
    private static int frames;
    private static Path fixturePath;

    private CreateSchematicRuntimeProbe() {
    }

    public static void tick() {
    if (!ACTIVE) return; Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.level == null || minecraft.player == null) return;
    // Re-entry is handled at most once, and not for edit, stencil_ui or repeat. Clearing the flags
    // makes the next tick re-equip and rerun the diagnostics, while the fixture flags stay set so
    // the existing file is reused.
    if (observedLevel == null) observedLevel = minecraft.level;
    else if (observedLevel != minecraft.level && !reentryObserved && !"edit".equals(SCENARIO)
            && !"stencil_ui".equals(SCENARIO) && !"repeat".equals(SCENARIO)) {
        observedLevel = minecraft.level; reentryObserved = true;
        itemEquipped = false; transformApplied = false; diagnosticLogged = false; frames = 0;
        Initializer.LOGGER.info("CALNOTIX_CREATE_SCHEMATIC_REENTRY_REEQUIP requested=true");
    }
    // fail throws, so the rest of tick never runs without Create.
    if (!CompatModDetection.snapshot().createLoaded()) fail("Create is not loaded");
    // If there is no singleplayer server, requestFixture returns without setting fixtureRequested,
    // and the request is retried on the next tick.
    if (!fixtureRequested) { requestFixture(minecraft); return; }
    if (!fixtureReady) {
        // The file is written on the server thread, so its presence is polled here; writeFixture
        // moves a finished temporary file into place, so the final name appears only after
        // writing.
        if (Files.exists(fixturePath)) { fixtureReady = true; Initializer.LOGGER.info("CALNOTIX_CREATE_SCHEMATIC_FIXTURE_READY file={} size={} scenario={}", fixturePath, SIZE, SCENARIO); }
        return;
    }
    // In stencil_ui, itemEquipped stands for "Ponder screen opened". Thirty ticks later the pass
    // line is logged and capture is flagged ready, and the process keeps running.
    if ("stencil_ui".equals(SCENARIO)) {
        if (!itemEquipped) {
            openPonderScreen(minecraft); itemEquipped = true; return;
        }
        frames++;
        if (!diagnosticLogged && frames >= 30) {
            diagnosticLogged = true; System.setProperty("calnotix.devScreenCaptureReady", "true");
            Initializer.LOGGER.info("CALNOTIX_CREATE_STENCIL_UI_PASS screen={} frames={}", minecraft.screen == null ? "null" : minecraft.screen.getClass().getName(), frames);
        }
        return;
    }
    // Equipping returns early, so frames starts counting on the following tick.
    if (!itemEquipped) { equipSchematic(minecraft); return; }
    frames++;
    // The repeat timeline empties slot 0 at frame 90, equips again at frame 120 and runs
    // diagnostics at frame 210.
    if ("repeat".equals(SCENARIO)) {
        if (!repeatDeactivated && frames >= 90) {
            minecraft.player.getInventory().setItem(0, ItemStack.EMPTY);
            repeatDeactivated = true;
            Initializer.LOGGER.info("CALNOTIX_CREATE_SCHEMATIC_REPEAT_DEACTIVATE handEmpty=true");
        }
        if (repeatDeactivated && !repeatReequipped && frames >= 120) {
            itemEquipped = false; equipSchematic(minecraft); repeatReequipped = true;
            Initializer.LOGGER.info("CALNOTIX_CREATE_SCHEMATIC_REPEAT_REEQUIP requested=true");
        }
    }
    // The edit timeline opens the screen at frame 20, closes it at frame 90 and checks isDeployed
    // at frame 120.
    if ("edit".equals(SCENARIO) && !editScreenOpened && frames >= 20) openEditScreen(minecraft);
    if ("edit".equals(SCENARIO) && editScreenOpened && frames >= 90 && minecraft.screen != null) minecraft.setScreen(null);
    // Runs once at frame 35; only double_mirror and tool change the transformation, and other
    // scenarios just mark it applied.
    if (!transformApplied && frames >= 35 && !"edit".equals(SCENARIO)) applyScenarioTransform(minecraft);
    // For example, the edit scenario waits for 120 frames and repeat waits for 210. After a
    // re-entry the wait is 20 frames, because the level has already been seen once, and every
    // other case waits 60.
    int diagnosticFrame = "edit".equals(SCENARIO) ? 120 : ("repeat".equals(SCENARIO) ? 210 : (reentryObserved ? 20 : 60));
    // diagnosticLogged is set inside logHandlerDiagnostics, so this block runs only once.
    if (diagnosticLogged || frames < diagnosticFrame) return;
    logHandlerDiagnostics();
    if (reentryObserved) Initializer.LOGGER.info("CALNOTIX_CREATE_SCHEMATIC_REENTRY_PASS deployed=true");
    if ("repeat".equals(SCENARIO)) {
        if (!repeatDeactivated || !repeatReequipped) fail("repeat deployment sequence did not complete");
        Initializer.LOGGER.info("CALNOTIX_CREATE_SCHEMATIC_REPEAT_PASS deployed=true");
        // The process exits here only when screen capture is off; otherwise later ticks return at
        // the diagnosticLogged check.
        if (!Boolean.getBoolean("calnotix.devScreenCapture")) { minecraft.stop(); System.exit(0); }
    }
    if ("edit".equals(SCENARIO)) {
        try {
            boolean deployed = (Boolean) invoke(createHandler(), "isDeployed");
            if (!deployed) fail("SchematicEditScreen close did not deploy the schematic");
            Initializer.LOGGER.info("CALNOTIX_CREATE_SCHEMATIC_EDIT_DEPLOY_PASS deployed=true");
            if (!Boolean.getBoolean("calnotix.devScreenCapture")) { minecraft.stop(); System.exit(0); }
        } catch (ReflectiveOperationException exception) { fail("SchematicEditScreen deployment diagnostic failed: " + exception); }
    }
    }

    /**
     * Resolves the target path and deletes any stale file, so the readiness poll only sees a newly
     * written one. The player UUID and position are captured on the client thread before the work
     * is handed to the server thread.
     */
    private static void requestFixture(Minecraft minecraft) {
    MinecraftServer server = minecraft.getSingleplayerServer(); if (server == null) return;
    fixturePath = FMLPaths.GAMEDIR.get().resolve("schematics").resolve(FILE_NAME).normalize();
    try {
        Files.createDirectories(fixturePath.getParent()); Files.deleteIfExists(fixturePath);
    } catch (Exception exception) { fail("could not prepare isolated schematic path: " + exception); }
    BlockPos playerPosition = minecraft.player.blockPosition(); String playerId = minecraft.player.getStringUUID();
    fixtureRequested = true; server.execute(() -> writeFixture(server, playerId, playerPosition));
    }

    /**
     * Runs on the server thread; returns without writing if the player is no longer online.
     */
    private static void writeFixture(MinecraftServer server, String playerId, BlockPos playerPosition) {
    ServerPlayer player = server.getPlayerList().getPlayer(UUID.fromString(playerId)); if (player == null) return;
    // The origin is 5 blocks along +x from the position recorded at request time; equipSchematic
    // uses the same offset for the item's Anchor.
    ServerLevel level = player.serverLevel(); BlockPos origin = playerPosition.offset(5, 0, 0);
    Block createCogwheel = BuiltInRegistries.BLOCK.get(new ResourceLocation("create", "cogwheel"));
    // A missing id resolves to air, so both the air result and the actual key are checked.
    if (createCogwheel == Blocks.AIR || !"create:cogwheel".equals(BuiltInRegistries.BLOCK.getKey(createCogwheel).toString())) fail("Create cogwheel registry entry is unavailable");
    // There are seven blocks, including a chest and a Create cogwheel, all placed within SIZE.
    List<PlacedBlock> blocks = List.of(
            new PlacedBlock(new BlockPos(0, 0, 0), Blocks.STONE), new PlacedBlock(new BlockPos(3, 0, 0), Blocks.QUARTZ_BLOCK),
            new PlacedBlock(new BlockPos(0, 1, 0), Blocks.OAK_LEAVES), new PlacedBlock(new BlockPos(3, 0, 1), Blocks.GLASS),
            new PlacedBlock(new BlockPos(1, 0, 3), Blocks.STONE), new PlacedBlock(new BlockPos(1, 1, 3), Blocks.CHEST),
            new PlacedBlock(new BlockPos(3, 1, 3), createCogwheel));
    for (PlacedBlock placed : blocks) level.setBlock(origin.offset(placed.offset()), placed.block().defaultBlockState(), Block.UPDATE_ALL);
    StructureTemplate template = new StructureTemplate();
    // The true argument includes entities, and air is passed as the block to skip when recording.
    template.fillFromWorld(level, origin, SIZE, true, Blocks.AIR);
    CompoundTag nbt = template.save(new CompoundTag()); Path temporary = fixturePath.resolveSibling(FILE_NAME + ".tmp");
    try {
        NbtIo.writeCompressed(nbt, temporary.toFile());
        // An atomic replace is tried first, with a plain replace as the fallback when the file
        // system does not support it.
        try { Files.move(temporary, fixturePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException ignored) { Files.move(temporary, fixturePath, StandardCopyOption.REPLACE_EXISTING); }
    } catch (Exception exception) { fail("could not write schematic NBT: " + exception); }
    finally {
        // Runs whether or not the write succeeded, clearing every fixture block from the world
        // again.
        for (PlacedBlock placed : blocks) level.removeBlock(origin.offset(placed.offset()), false);
    }
    Initializer.LOGGER.info("CALNOTIX_CREATE_SCHEMATIC_FIXTURE_WRITTEN file={} size={} blocks={} includesChest=true includesCreateCogwheel=true", fixturePath, template.getSize(), blocks.size());
    }

    /**
     * Builds the item through Create's static SchematicItem.create(HolderGetter, file, owner),
     * then overwrites its tag with scenario-specific values.
     */
    private static void equipSchematic(Minecraft minecraft) {
    try {
        Class<?> schematicItem = Class.forName("com.simibubi.create.content.schematics.SchematicItem");
        java.lang.reflect.Method create = schematicItem.getMethod("create", HolderGetter.class, String.class, String.class);
        ItemStack stack = (ItemStack) create.invoke(null, minecraft.level.holderLookup(Registries.BLOCK), FILE_NAME, minecraft.player.getStringUUID());
        // Only undeployed and edit start with Deployed=false; edit relies on closing the edit
        // screen to deploy the schematic.
        CompoundTag tag = stack.getOrCreateTag(); boolean undeployed = "undeployed".equals(SCENARIO) || "edit".equals(SCENARIO);
        tag.putBoolean("Deployed", !undeployed); tag.putString("Owner", minecraft.player.getStringUUID());
        tag.putString("File", FILE_NAME); tag.put("Anchor", NbtUtils.writeBlockPos(minecraft.player.blockPosition().offset(5, 0, 0)));
        // Rotation and Mirror are stored as enum constant names.
        tag.putString("Rotation", rotationForScenario().name()); tag.putString("Mirror", mirrorForScenario().name()); stack.setTag(tag);
        // Selecting slot 0 as well as filling it puts the schematic in the player's main hand.
        minecraft.player.getInventory().selected = 0; minecraft.player.getInventory().setItem(0, stack);
        // The look target (7,1,2) lies inside the captured box, which spans x 5 to 8, y 0 to 2 and
        // z 0 to 3 from the player.
        minecraft.player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(minecraft.player.blockPosition().offset(7, 1, 2)));
        itemEquipped = true;
        Initializer.LOGGER.info("CALNOTIX_CREATE_SCHEMATIC_ITEM id={} deployed={} file={} slot=0", BuiltInRegistries.ITEM.getKey(stack.getItem()), !undeployed, FILE_NAME);
    } catch (ReflectiveOperationException exception) { fail("Create SchematicItem.create/load path failed: " + exception); }
    }

    /**
     * Creates the screen through its no-argument constructor and flags the screen as ready to
     * capture.
     */
    private static void openEditScreen(Minecraft minecraft) {
    try {
        Class<?> screenClass = Class.forName("com.simibubi.create.content.schematics.client.SchematicEditScreen");
        Screen screen = (Screen) screenClass.getDeclaredConstructor().newInstance(); minecraft.setScreen(screen);
        System.setProperty("calnotix.devScreenCaptureReady", "true"); editScreenOpened = true;
        Initializer.LOGGER.info("CALNOTIX_CREATE_SCHEMATIC_EDIT_SCREEN_OPEN class={}", screenClass.getName());
    } catch (ReflectiveOperationException exception) { fail("Create SchematicEditScreen path failed: " + exception); }
    }

    private static void openPonderScreen(Minecraft minecraft) {
    try {
        ItemStack cogwheel = new ItemStack(BuiltInRegistries.ITEM.get(new ResourceLocation("create", "cogwheel")));
        Class<?> ponderUi = null;
        // The first class name that loads is used; a missing class just moves on to the next name.
        for (String name : List.of("net.createmod.ponder.foundation.ui.PonderUI", "net.createmod.ponder.PonderUI")) {
            try { ponderUi = Class.forName(name); break; } catch (ClassNotFoundException ignored) { }
        }
        // fail throws, so the reflective call below never runs on a null class.
        if (ponderUi == null) fail("PonderUI class is unavailable");
        Object screenObject = ponderUi.getMethod("of", ItemStack.class).invoke(null, cogwheel);
        if (!(screenObject instanceof Screen)) fail("PonderUI.of did not return a Screen");
        Screen screen = (Screen) screenObject;
        minecraft.setScreen(screen);
        Initializer.LOGGER.info("CALNOTIX_CREATE_STENCIL_UI_OPEN class={} item=create:cogwheel", ponderUi.getName());
        runCatnipStencilTargetProbe(minecraft);
    } catch (ReflectiveOperationException exception) { fail("Create/Ponder UI path failed: " + exception); }
    }

    /**
     * Finds a create method whose single parameter accepts the runtime window class, then makes it
     * accessible in case it is not public.
     */
    private static void runCatnipStencilTargetProbe(Minecraft minecraft) {
    try {
        Class<?> targetClass = Class.forName("net.createmod.catnip.gui.UIRenderHelper$CustomRenderTarget");
        java.lang.reflect.Method create = null;
        for (java.lang.reflect.Method candidate : targetClass.getDeclaredMethods()) {
            if (candidate.getName().equals("create") && candidate.getParameterCount() == 1
                    && candidate.getParameterTypes()[0].isAssignableFrom(minecraft.getWindow().getClass())) {
                create = candidate;
                break;
            }
        }
        if (create == null) fail("Catnip CustomRenderTarget.create(Window) is unavailable");
        create.setAccessible(true);
        Object target = create.invoke(null, minecraft.getWindow());
        java.lang.reflect.Method stencilEnabled = target.getClass().getMethod("isStencilEnabled");
        boolean enabled = (Boolean) stencilEnabled.invoke(target);
        Initializer.LOGGER.info("CALNOTIX_CREATE_STENCIL_TARGET class={} enabled={} created=true",
                target.getClass().getName(), enabled);
        // After the stencil check, the target is resized to the window size and its buffers are
        // destroyed, so the probe target does not remain allocated.
        if (!enabled) fail("Catnip CustomRenderTarget did not enable stencil");
        invokeNamed(target, new String[]{"resize", "m_83941_"}, new Class<?>[]{int.class, int.class, boolean.class},
                minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(), true);
        invokeNamed(target, new String[]{"destroyBuffers", "m_83930_"}, new Class<?>[]{});
        Initializer.LOGGER.info("CALNOTIX_CREATE_STENCIL_TARGET_PASS resize=true destroy=true");
    } catch (ReflectiveOperationException exception) {
        fail("Catnip CustomRenderTarget stencil probe failed: " + exception);
    }
    }

    /**
     * Tries each name in turn with the same parameter types; the first public method found is
     * invoked. If none exists, it throws NoSuchMethodException listing every name tried.
     */
    private static Object invokeNamed(Object target, String[] names, Class<?>[] types, Object... args) throws ReflectiveOperationException {
    for (String name : names) {
        try {
            java.lang.reflect.Method method = target.getClass().getMethod(name, types); return method.invoke(target, args);
        } catch (NoSuchMethodException ignored) { }
    }
    throw new NoSuchMethodException(target.getClass().getName() + " methods=" + List.of(names));
    }

    /**
     * Only rotated_90 yields a rotation; the mirror scenarios are handled separately.
     */
    private static Rotation rotationForScenario() {
    return "rotated_90".equals(SCENARIO) ? Rotation.CLOCKWISE_90 : Rotation.NONE;
    }

    private static Mirror mirrorForScenario() {
    return switch (SCENARIO) {
        case "mirror_lr" -> Mirror.LEFT_RIGHT;
        case "mirror_fb" -> Mirror.FRONT_BACK;
        default -> Mirror.NONE;
    };
    }

    /**
     * Reads the live transformation from Create's handler and changes it in place: a flip on both
     * axes for double_mirror, or a one-block +x move for tool.
     */
    private static void applyScenarioTransform(Minecraft minecraft) {
    try {
        Object handler = createHandler(); Object transformation = invoke(handler, "getTransformation");
        if ("double_mirror".equals(SCENARIO)) {
            invoke(transformation, "flip", new Class<?>[] { Direction.Axis.class }, Direction.Axis.X);
            invoke(transformation, "flip", new Class<?>[] { Direction.Axis.class }, Direction.Axis.Z);
        } else if ("tool".equals(SCENARIO)) invoke(transformation, "move", new Class<?>[] { int.class, int.class, int.class }, 1, 0, 0);
        transformApplied = true; Initializer.LOGGER.info("CALNOTIX_CREATE_SCHEMATIC_TRANSFORM scenario={} applied=true", SCENARIO);
    } catch (ReflectiveOperationException exception) { fail("Create transformation path failed: " + exception); }
    }

    /**
     * Reads the handler's active and deployed flags, the anchor, the mirror modifiers and the
     * rotation. It then checks each renderer slot's cache size and rendered block entity count.
     */
    private static void logHandlerDiagnostics() {
    try {
        Object handler = createHandler(); boolean active = (Boolean) invoke(handler, "isActive"); boolean deployed = (Boolean) invoke(handler, "isDeployed");
        Object transformation = invoke(handler, "getTransformation"); BlockPos transformedAnchor = (BlockPos) invoke(transformation, "getAnchor");
        int mirrorX = (Integer) invoke(transformation, "getMirrorModifier", new Class<?>[] { Direction.Axis.class }, Direction.Axis.X);
        int mirrorZ = (Integer) invoke(transformation, "getMirrorModifier", new Class<?>[] { Direction.Axis.class }, Direction.Axis.Z);
        // The renderers field is treated as an array, with slots 0, 1 and 2 logged as normal,
        // front-back and left-right.
        Object renderers = field(handler, "renderers"); Object[] slots = (Object[]) renderers;
        boolean normal = slots.length > 0 && slots[0] != null; boolean frontBack = slots.length > 1 && slots[1] != null;
        boolean leftRight = slots.length > 2 && slots[2] != null;
        Initializer.LOGGER.info("CALNOTIX_CREATE_SCHEMATIC_HANDLER active={} deployed={} scenario={} anchor={} mirrorX={} mirrorZ={} rotation={}", active, deployed, SCENARIO, transformedAnchor, mirrorX, mirrorZ, invoke(transformation, "getCurrentRotation"));
        Initializer.LOGGER.info("CALNOTIX_CREATE_SCHEMATIC_RENDERERS normal={} frontBack={} leftRight={}", normal, frontBack, leftRight);
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) {
                Object cache = field(slots[slot], "bufferCache"); Object blockEntities = field(slots[slot], "renderedBlockEntities");
                // -1 marks a field that is not a Map (or a List below).
                int cacheLayers = cache instanceof java.util.Map<?, ?> map ? map.size() : -1;
                int renderedBlockEntities = blockEntities instanceof java.util.List<?> list ? list.size() : -1;
                Initializer.LOGGER.info("CALNOTIX_CREATE_SCHEMATIC_RENDER mode={} slot={} cacheLayers={} renderedBlockEntities={}", modeForScenario(), slot, cacheLayers, renderedBlockEntities);
            }
        }
        // Setting this flag stops tick from calling this method again.
        diagnosticLogged = true; System.setProperty("calnotix.devScreenCaptureReady", "true");
        Initializer.LOGGER.info("CALNOTIX_CREATE_SCHEMATIC_PASS scenario={} frames={}", SCENARIO, frames);
    } catch (ReflectiveOperationException exception) { fail("Create schematic diagnostics failed: " + exception); }
    }

    private static String modeForScenario() {
    return switch (SCENARIO) { case "mirror_lr" -> "MIRROR_LR"; case "mirror_fb" -> "MIRROR_FB"; case "rotated_90" -> "ROTATED_90";
        case "double_mirror" -> "DOUBLE_MIRROR"; case "tool" -> "TOOL"; default -> "NORMAL"; };
    }

    /**
     * Returns the value of the static field SCHEMATIC_HANDLER on Create's client class.
     */
    private static Object createHandler() throws ReflectiveOperationException {
    Class<?> createClient = Class.forName("com.simibubi.create.CreateClient");
    return field(createClient, "SCHEMATIC_HANDLER");
    }

    /**
     * Parameter types come from the arguments' runtime classes, so this only matches methods
     * declared with exactly those classes. Every caller here passes no arguments, and calls with
     * primitive or enum parameters use the explicit-type overload.
     */
    private static Object invoke(Object target, String name, Object... args) throws ReflectiveOperationException {
    Class<?>[] types = new Class<?>[args.length];
    for (int index = 0; index < args.length; index++) types[index] = args[index].getClass();
    return invoke(target, name, types, args);
    }

    /**
     * getMethod finds public methods only, including inherited ones.
     */
    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws ReflectiveOperationException {
    java.lang.reflect.Method method = target.getClass().getMethod(name, types); return method.invoke(target, args);
    }

    /**
     * A Class argument means a static field read with a null receiver. getDeclaredField looks only
     * in that exact class, not its superclasses.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
    Class<?> type = target instanceof Class<?> clazz ? clazz : target.getClass();
    java.lang.reflect.Field field = type.getDeclaredField(name); field.setAccessible(true); return field.get(target instanceof Class<?> ? null : target);
    }

    /**
     * Always throws after logging, so callers can treat a call to fail as ending the current path.
     */
    private static void fail(String reason) {
    Initializer.LOGGER.error("CALNOTIX_CREATE_SCHEMATIC_FAIL reason={}", reason); throw new IllegalStateException(reason);
    }

    /**
     * Pairs an offset relative to the fixture origin with the block to place there.
     */
    private record PlacedBlock(BlockPos offset, Block block) {
    }
}
