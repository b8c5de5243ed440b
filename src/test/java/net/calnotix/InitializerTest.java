/*
 * Tests mod start-up end to end, then config loading on its own. The first test points the loader
 * at a temporary game directory, a written config and two mods.toml resources, constructs the mod
 * on a fresh bus and fires registration. It then checks the registered menu, the config values and
 * the declared extension's init and ready callbacks, which are recorded in a shared static list.
 * The second test feeds broken config texts and checks that the defaults survive loading and
 * saving.
 */
package net.calnotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.calnotix.api.extension.ExtensionContext;
import net.calnotix.config.Config;
import net.calnotix.inventory.ExampleMenu;
import net.calnotix.api.extension.ExtensionMetadata;
import net.calnotix.api.extension.VulkanExtension;
import net.calnotix.internal.extension.ExtensionManagerImpl;
import net.calnotix.registry.CalnoTixMenus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InitializerTest {
    /**
     * Static and never cleared, so the exact-list check in the first test holds only if nothing
     * else appends to it first.
     */
    static final List<String> EVENTS = new ArrayList<>();

    public static class DeclaredExtension implements VulkanExtension {
        @Override
        public void onInitialize(ExtensionContext context) {
            EVENTS.add("init " + context.metadata().id() + " " + context.metadata().version());
            // The ready listener is registered during init, so its entry can only come after the
            // init entry.
            context.events().client().onReady(event -> EVENTS.add("ready " + event.apiVersion()));
        }
    }

    @Test
    void constructingTheModRegistersMenusLoadsConfigAndStartsDeclaredExtensions(@TempDir Path gameDir) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        Files.createDirectories(gameDir.resolve("config"));
        // Both values differ from the defaults the second test checks (1 and true), so matching
        // them shows the file was read.
        Files.writeString(gameDir.resolve("config/calnotix.json"), "{\"ambientOcclusion\": 0, \"textureAnimations\": false}");
        LoadingModList.load(List.of(getClass().getResource("/META-INF/mods.toml"),
                getClass().getResource("/mods/extensions.toml")));
        EventBus modBus = new EventBus();

        new FMLJavaModLoadingContext(modBus).construct(Initializer.class);
        // Posted after construction, so the listeners the mod added while being constructed are
        // already on the bus when registration runs.
        modBus.post(new RegisterEvent());

        ExampleMenu menu = (ExampleMenu) ForgeRegistries.MENU_TYPES.getValue(new ResourceLocation("calnotix", "example_menu"))
                .create(7, new Inventory(null));
        assertSame(CalnoTixMenus.EXAMPLE_MENU.get(), menu.getType());
        assertEquals(7, menu.containerId);
        assertEquals(0, Initializer.CONFIG.ambientOcclusion);
        assertFalse(Initializer.CONFIG.textureAnimations);
        assertEquals(List.of("declared"), ExtensionManagerImpl.INSTANCE.registeredExtensions().stream()
                .map(ExtensionMetadata::id).toList());
        assertEquals(List.of("init declared 2.1.0", "ready 1.9.0"), EVENTS);
    }

    @Test
    void anEmptyOrMalformedConfigKeepsTheDefaults(@TempDir Path dir) throws Exception {
        // Three failures in turn: an empty file, a string where ambientOcclusion needs a number,
        // and JSON cut off mid-key.
        for (String text : List.of("", "{\"ambientOcclusion\": \"high\"}", "{\"ambientOcclusion\": 0, \"texture")) {
            Path file = Files.writeString(dir.resolve(Config.FILE_NAME), text);
            Config config = Config.load(file);
            assertEquals(1, config.ambientOcclusion);
            assertTrue(config.textureAnimations);
            // Saving and reloading checks that the defaults, not the broken text, are what gets
            // written back.
            config.save();
            assertEquals(1, Config.load(file).ambientOcclusion);
        }
    }
}
