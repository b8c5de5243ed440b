/*
 * Opens the video options screen over a parent screen, with the config loaded from a file in a
 * temp dir. It toggles two options by pressing their buttons, then presses done. It checks that
 * the parent screen is shown again, that the game's ambient-occlusion option changed, and that a
 * fresh load of the same file sees the saved values.
 */
package net.calnotix.config.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import net.calnotix.Initializer;
import net.calnotix.config.Config;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VOptionScreenTest {
    @TempDir
    Path dir;

    @Test
    void doneSavesTheChangedOptionsForTheNextStartAndReturnsToTheParent() throws Exception {
        // The config file lives in a config folder inside the temp dir.
        Path file = dir.resolve("config").resolve(Config.FILE_NAME);
        Initializer.CONFIG = Config.load(file);
        Minecraft minecraft = Minecraft.getInstance();
        Screen parent = new Screen(Component.literal("Options")) { };
        minecraft.setScreen(new VOptionScreen(Component.translatable("options.video"), parent));

        // Each press flips the option from its loaded value, so ambient occlusion must end at 0
        // and texture animations at false.
        press(minecraft.screen, "options.ao");
        press(minecraft.screen, "Texture Animations");
        press(minecraft.screen, "gui.done");

        assertSame(parent, minecraft.screen);
        assertFalse(minecraft.options.ambientOcclusion().get());
        Config next = Config.load(file);
        assertEquals(0, next.ambientOcclusion);
        assertFalse(next.textureAnimations);
    }

    /**
     * Presses the first child that is a button whose message text equals the given string. If no
     * such button exists, the test fails with its name.
     */
    private static void press(Screen screen, String message) {
        screen.children().stream()
                .filter(child -> child instanceof AbstractButton button && button.getMessage().getString().equals(message))
                .map(AbstractButton.class::cast)
                .findFirst().orElseThrow(() -> new AssertionError("no button " + message))
                .onPress();
    }
}
