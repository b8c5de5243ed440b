// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.events.GuiEventListener (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
