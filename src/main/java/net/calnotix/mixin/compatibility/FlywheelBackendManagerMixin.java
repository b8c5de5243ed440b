/*
 * Each time Flywheel's BackendManagerImpl.chooseBackend returns,
 * FlywheelCompatAdapter.enforceSelectedBackend is called. The handler takes a plain CallbackInfo,
 * so it cannot change chooseBackend's return value.
 */
package net.calnotix.mixin.compatibility;

import net.calnotix.compat.flywheel.FlywheelCompatAdapter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.engine_room.flywheel.impl.BackendManagerImpl", remap = false)
public abstract class FlywheelBackendManagerMixin {

    @Inject(
            method = "chooseBackend",
            at = @At("RETURN"),
            remap = false
    )
    private static void calnotix$enforceSafeBackend(CallbackInfo ci) {
        FlywheelCompatAdapter.enforceSelectedBackend();
    }
}
