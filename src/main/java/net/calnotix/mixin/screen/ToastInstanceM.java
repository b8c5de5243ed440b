/*
 * Replaces the float literal 800.0F in ToastInstance.render with 0.0F; because no ordinal is
 * given, every occurrence of that constant in the method is changed.
 */
package net.calnotix.mixin.screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "net.minecraft.client.gui.components.toasts.ToastComponent$ToastInstance")
public class ToastInstanceM {

    @ModifyConstant(method = "render", constant = @Constant(floatValue = 800.0F))
    private float calnotix$renderToastAtGuiDepth(float z) {
        return 0.0F;
    }
}
