/*
 * Records `"hud_begin"` and `"hud_end"` trace markers through `GuiFinalAudit` at the start and
 * normal return of `ForgeGui.render`. The end marker is not recorded if `render` throws.
 */
package net.calnotix.mixin.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.calnotix.dev.GuiFinalAudit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ForgeGui.class)
public abstract class ForgeGuiAuditM {
    @Inject(method = "render", at = @At("HEAD"))
    private void calnotix$auditHudBegin(GuiGraphics graphics, float tick, CallbackInfo ci) {
        GuiFinalAudit.trace("hud_begin");
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void calnotix$auditHudEnd(GuiGraphics graphics, float tick, CallbackInfo ci) {
        GuiFinalAudit.trace("hud_end");
    }
}
