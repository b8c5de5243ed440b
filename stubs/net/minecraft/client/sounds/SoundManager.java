// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundManager (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        this.played.add(sound);
    }
}
