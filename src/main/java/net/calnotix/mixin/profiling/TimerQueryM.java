/*
 * Replaces both TimerQuery methods with empty bodies: m_231141_ does nothing and m_231142_ always
 * returns null.
 */
package net.calnotix.mixin.profiling;

import com.mojang.blaze3d.systems.TimerQuery;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(TimerQuery.class)
public class TimerQueryM {

    @Overwrite
    public void m_231141_() {
    }

    @Overwrite
    public TimerQuery.FrameProfile m_231142_() {
        return null;
    }
}
