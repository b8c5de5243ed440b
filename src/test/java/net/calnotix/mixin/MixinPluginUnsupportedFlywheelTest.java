package net.calnotix.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import net.minecraftforge.fml.loading.LoadingModList;
import org.junit.jupiter.api.Test;

/** Its own class: the mod detection snapshot is cached for the JVM, and surefire forks per class. */
class MixinPluginUnsupportedFlywheelTest {
    @Test
    void supportedCreateStillNeedsTheSupportedFlywheel() throws Exception {
        LoadingModList.load(List.of(getClass().getResource("/mods/old-flywheel.toml")));
        MixinPlugin plugin = new MixinPlugin();
        plugin.onLoad("net.calnotix.mixin");

        assertFalse(plugin.shouldApplyMixin("x", "net.calnotix.mixin.compatibility.FlywheelBackendManagerMixin"));
        assertFalse(plugin.shouldApplyMixin("x", "net.calnotix.mixin.compatibility.CreateKineticRendererM"));
    }
}
