/*
 * Exercises the client mixin's developer hooks by calling its private methods and fields by
 * reflection on a stubbed instance. Behaviour is chosen through system properties: dev mode is set
 * once before the mixin class loads, and every per-test property is cleared after each test so
 * cases stay independent. The cases cover which world auto-loads, which camera steps run, when the
 * validation world counts as protected, when a mutating harness demands a world snapshot, and that
 * a swapchain screen capture completes.
 */
package net.calnotix.mixin.render;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.world.level.storage.LevelStorageSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Auto-load world choice, camera step lists, validation-world protection and the snapshot gate, through the client mixin's own hooks. */
class MinecraftMixinDevTest {
    static {
        // Read once when MinecraftMixin loads; each test class runs in its own JVM.
        System.setProperty("calnotix.devMode", "true");
    }

    /**
     * The four overrides make screen changes, world opening, pausing and level clearing no-ops, so
     * hooks that would touch a running client can run without one.
     */
    private final MinecraftMixin client = new MinecraftMixin() {
        @Override public void setScreen(Screen screen) { }
        @Override public WorldOpenFlows createWorldOpenFlows() { return null; }
        @Override public void pauseGame(boolean bl) { }
        @Override public void clearLevel(Screen screen) { }
    };

    /**
     * Every property a test sets must be listed here; one left out would carry into the next test,
     * since the tests of this class share one JVM.
     */
    @AfterEach
    void clear() {
        for (String p : List.of("calnotix.devAutoLoadWorld", "calnotix.dev.debugCameraSequenceKind",
                "calnotix.devLifecycleValidation", "calnotix.devWorldSnapshot", "calnotix.devScreenCapture",
                "calnotix.devScreenCaptureSource", "calnotix.devScreenCaptureDir")) System.clearProperty(p);
    }

    /**
     * Unwraps InvocationTargetException so assertThrows sees the mixin's own exception type, such
     * as IllegalStateException, rather than the reflection wrapper.
     */
    private Object call(String name) throws Exception {
        Method method = MinecraftMixin.class.getDeclaredMethod(name);
        method.setAccessible(true);
        try {
            return method.invoke(this.client);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    private void set(String name, Object value) throws Exception {
        Field field = MinecraftMixin.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(this.client, value);
    }

    /**
     * Each camera step is a record whose first component is its name; reading it through the
     * record accessor needs no reference to the step type.
     */
    private List<String> stepNames() throws Exception {
        return Arrays.stream((Object[]) call("calnotix$cameraSequenceSteps")).map(step -> {
            try {
                return (String) step.getClass().getRecordComponents()[0].getAccessor().invoke(step);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }).toList();
    }

    @Test
    void autoLoadTakesTheRequestedWorldElseTheFirstFreeDemoWorld(@TempDir Path saves) throws Exception {
        set("levelSource", new LevelStorageSource(saves));
        // With an empty temporary saves folder and no property, the first free demo name is
        // Demo_World; the property value is trimmed, so the padded name still selects
        // VulkanValidationWorld.
        assertEquals("Demo_World", call("calnotix$findAutoLoadWorldId"));
        System.setProperty("calnotix.devAutoLoadWorld", " VulkanValidationWorld ");
        assertEquals("VulkanValidationWorld", call("calnotix$findAutoLoadWorldId"));
    }

    @Test
    void cameraSequenceKindChoosesTheSteps() throws Exception {
        // With no kind property the sequence is the four yaw turns at 0, 90, 180 and 270 degrees.
        assertEquals(List.of("yaw_0", "yaw_90", "yaw_180", "yaw_270"), stepNames());
        // The GUI final audit and the sequence driver read the same kind property.
        System.setProperty("calnotix.dev.debugCameraSequenceKind", "gui_final");
        List<String> gui = stepNames();
        // gui_final yields 39 steps, so index 38 is the last one, final_world.
        assertEquals(39, gui.size(), gui::toString);
        assertEquals(List.of("01_world", "02_creative"), gui.subList(0, 2));
        assertEquals("final_world", gui.get(38));
    }

    @Test
    void validationWorldIsProtectedOnlyWhenRequestedAndLoaded() throws Exception {
        set("calnotix$devAutoLoadActualWorld", "VulkanValidationWorld");
        // Protection needs both the request property and the loaded world to name
        // VulkanValidationWorld; here only the loaded name matches, so cleanup refuses with
        // IllegalStateException while configuring safety returns quietly.
        assertEquals(false, call("calnotix$isProtectedValidationWorld"), "loaded but not requested");
        assertThrows(IllegalStateException.class, () -> call("calnotix$cleanupValidationWorld"));
        call("calnotix$configureValidationWorldSafety"); // other worlds are skipped silently

        System.setProperty("calnotix.devAutoLoadWorld", "VulkanValidationWorld");
        assertEquals(true, call("calnotix$isProtectedValidationWorld"));
        set("calnotix$devAutoLoadActualWorld", "Demo_World");
        assertEquals(false, call("calnotix$isProtectedValidationWorld"), "requested but another world loaded");
    }

    @Test
    void mutatingHarnessNeedsAWorldSnapshot(@TempDir Path snapshot) throws Exception {
        // Without lifecycle validation dev features are on; turning it on makes the check throw
        // until devWorldSnapshot names a directory that holds a level.dat file.
        assertEquals(true, call("calnotix$devFeaturesEnabled"));
        System.setProperty("calnotix.devLifecycleValidation", "true");
        assertThrows(IllegalStateException.class, () -> call("calnotix$devFeaturesEnabled"));
        Files.writeString(snapshot.resolve("level.dat"), "");
        System.setProperty("calnotix.devWorldSnapshot", snapshot.toString());
        assertEquals(true, call("calnotix$devFeaturesEnabled"));
    }

    @Test
    void swapchainScreenCaptureCompletesInsteadOfWaitingEveryTick(@TempDir Path dir) throws Exception {
        System.setProperty("calnotix.devScreenCapture", "true");
        System.setProperty("calnotix.devScreenCaptureSource", "swapchain");
        System.setProperty("calnotix.devScreenCaptureDir", dir.toString());
        set("screen", new TitleScreen());
        Method hook = MinecraftMixin.class.getDeclaredMethod("calnotix$captureOpenScreen", boolean.class, CallbackInfo.class);
        hook.setAccessible(true);
        // The capture runs on the 20th tick with the screen open.
        for (int tick = 0; tick < 20; tick++) hook.invoke(this.client, true, null);
        Field done = MinecraftMixin.class.getDeclaredField("calnotix$devScreenCaptureDone");
        done.setAccessible(true);
        // After twenty calls, ticks 0 to 19 with the screen-open flag true and a null
        // CallbackInfo, the done flag is set, so the capture finished instead of waiting on every
        // later tick.
        assertEquals(true, done.get(this.client));
    }
}
