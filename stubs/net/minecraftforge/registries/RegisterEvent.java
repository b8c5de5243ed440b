// Stand-in for Forge 47's RegisterEvent, posted on the mod bus when registries take their entries (the loader, not rebuilt): only what CalnoTix uses.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
}
