/*
 * Runs the screen mixin's two hooks back to back around a registered SCREEN overlay layer and
 * checks what the layer sees and what state is left afterwards. The caller's state is set to GUI
 * pass off and culling on, then snapshotted; the layer records the mouse position and the live
 * render state at the moment it fires. The render thread, Vulkan and the renderer are started
 * first, and Vulkan is cleaned up in finally.
 */
package net.calnotix.mixin.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.systems.RenderSystem;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import net.calnotix.api.events.EventSubscription;
import net.calnotix.api.overlay.OverlayStage;
import net.calnotix.compat.render.RenderStateSnapshot;
import net.calnotix.internal.overlay.OverlayManager;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.Vulkan;
import net.minecraft.client.gui.GuiGraphics;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A screen render runs in the GUI pass, fires the SCREEN overlay stage inside it, then gives the caller its state back. */
class ScreenMTest {
    /**
     * Invokes a private hook with mouse 12, 34 and partial tick 0.5, so the layer's context can be
     * checked against those numbers.
     */
    private static void hook(ScreenM screen, String name, GuiGraphics graphics) throws Exception {
        Method method = ScreenM.class.getDeclaredMethod(name, GuiGraphics.class, int.class, int.class, float.class, CallbackInfo.class);
        method.setAccessible(true);
        method.invoke(screen, graphics, 12, 34, 0.5F, new CallbackInfo("renderWithTooltip", false));
    }

    @Test
    void screenStageFiresInsideTheGuiPassAndTheCallerStateComesBack() throws Exception {
        RenderSystem.initRenderThread();
        Vulkan.initVulkan();
        Renderer.initRenderer();
        try {
            List<String> seen = new ArrayList<>();
            EventSubscription layer = OverlayManager.productionAccess("screen_wrap").registerLayer(OverlayStage.SCREEN, (context, draws) -> {
                RenderStateSnapshot.State inside = RenderStateSnapshot.capture().state();
                seen.add(context.mouseX() + "," + context.mouseY() + " gui=" + inside.guiRenderPass() + " cull=" + inside.cullEnabled());
            });
            VRenderSystem.setGuiRenderPass(false);
            VRenderSystem.enableCull();
            RenderStateSnapshot.State caller = RenderStateSnapshot.capture().state();

            ScreenM screen = new ScreenM();
            GuiGraphics graphics = new GuiGraphics();
            hook(screen, "calnotix$markGuiRenderPass", graphics);
            hook(screen, "calnotix$clearGuiRenderPass", graphics);
            // Closing the subscription before asserting keeps the layer from firing in any later
            // render.
            layer.close();

            // Exactly one layer call, made inside the GUI pass with culling off; the final
            // snapshot must then equal the caller's, and on mismatch the message lists the
            // differing fields.
            assertEquals(List.of("12,34 gui=true cull=false"), seen);
            assertEquals(caller, RenderStateSnapshot.capture().state(),
                    () -> caller.differences(RenderStateSnapshot.capture().state()));
        } finally {
            Vulkan.cleanUp();
        }
    }
}
