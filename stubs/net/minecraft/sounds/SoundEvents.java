// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvents (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = SoundEvent.createVariableRangeEvent(new ResourceLocation("ui.toast.challenge_complete"));
}
