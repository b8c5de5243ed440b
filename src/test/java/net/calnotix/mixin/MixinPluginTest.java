/*
 * Loads a mod list from the compat.toml test resource, then asks the plugin, after onLoad with the
 * mixin package, whether each gated mixin applies. The answers depend on the mods listed there and
 * on system properties. The GUI audit mixin is refused until both devMode and a debug camera
 * sequence kind are set.
 */
package net.calnotix.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraftforge.fml.loading.LoadingModList;
import org.junit.jupiter.api.Test;

class MixinPluginTest {
    private static final String TARGET = "net.minecraft.client.Minecraft";

    @Test
    void decidesEachGatedMixinFromTheModList() throws Exception {
        LoadingModList.load(List.of(getClass().getResource("/mods/compat.toml")));
        MixinPlugin plugin = new MixinPlugin();
        plugin.onLoad("net.calnotix.mixin");

        // With this mod list the frapi item renderer mixin is refused while the compatibility
        // mixins apply.
        assertFalse(plugin.shouldApplyMixin(TARGET, "net.calnotix.mixin.render.frapi.ItemRendererM"));
        assertTrue(plugin.shouldApplyMixin(TARGET, "net.calnotix.mixin.compatibility.sinytra.ResourceKeyLocationAliasMixin"));
        assertTrue(plugin.shouldApplyMixin(TARGET, "net.calnotix.mixin.compatibility.FlywheelBackendManagerMixin"));
        assertTrue(plugin.shouldApplyMixin(TARGET, "net.calnotix.mixin.compatibility.CreateKineticRendererM"));
        assertTrue(plugin.shouldApplyMixin(TARGET, "net.calnotix.mixin.render.MinecraftMixin"));

        // Refused while neither property is set.
        assertFalse(plugin.shouldApplyMixin(TARGET, "net.calnotix.mixin.screen.ForgeGuiAuditM"));
        // Both properties are set after onLoad, so the plugin must read them when each mixin is
        // checked, not only at load.
        System.setProperty("calnotix.devMode", "true");
        System.setProperty("calnotix.dev.debugCameraSequenceKind", "gui_final");
        assertTrue(plugin.shouldApplyMixin(TARGET, "net.calnotix.mixin.screen.ForgeGuiAuditM"));
    }

}
