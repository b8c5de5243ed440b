/*
 * Intercepts `OptionsScreen.openScreenButton`. When the requested label equals the shadowed
 * `VIDEO` component, it returns a 150-wide button that opens `VOptionScreen` with this screen as
 * its parent. Every other label falls through to the vanilla button.
 */
package net.calnotix.mixin.screen;

import java.util.function.Supplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.calnotix.config.gui.VOptionScreen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(OptionsScreen.class)
public class OptionsScreenM extends Screen {
    @Shadow @Final private static Component VIDEO;

    protected OptionsScreenM(Component component) {
        super(component);
    }

    @Inject(method = "openScreenButton", at = @At("HEAD"), cancellable = true)
    private void injectVideoOptionScreen(Component text, Supplier<Screen> screenSupplier, CallbackInfoReturnable<Button> cir) {
        // The match uses `Component.equals`, so only the exact `VIDEO` component is replaced. The
        // supplied screen supplier is then ignored, and the vanilla method body is skipped by
        // `setReturnValue`.
        if (VIDEO.equals(text))
            cir.setReturnValue(
                    Button.builder(
                            text,
                            (button) -> this.minecraft.setScreen(new VOptionScreen(VIDEO, this)))
                    .width(150)
                    .build()
            );
    }
}
