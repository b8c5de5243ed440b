// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.narration.NarratableEntry (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
