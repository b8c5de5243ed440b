// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.SoundInstance (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
