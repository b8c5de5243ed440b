package net.calnotix.mixin.screen;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.GuiGraphics;
import net.calnotix.compat.render.GuiItemRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * GUI item draws queued in the buffer source are submitted by flush(), after their item boundary
 * has closed: the flush draws them under the boundary's prepared state and consumes the pending
 * entry, restoring the caller afterwards.
 */
@Mixin(GuiGraphics.class)
public class GuiGraphicsM {
    /**
     * One owner flag per flush in progress; a nested flush does not own the pending entry.
     */
    @Unique private final Deque<Boolean> calnotix$flushOwners = new ArrayDeque<>();

    @Inject(method = "flush", at = @At("HEAD"))
    private void calnotix$beginGuiItemFlush(CallbackInfo ci) {
        this.calnotix$flushOwners.push(GuiItemRenderState.beginFullFlush());
    }

    @Inject(method = "flush", at = @At("RETURN"))
    private void calnotix$endGuiItemFlush(CallbackInfo ci) {
        if (!this.calnotix$flushOwners.isEmpty()) {
            GuiItemRenderState.endFullFlush(this.calnotix$flushOwners.pop());
        }
    }
}
