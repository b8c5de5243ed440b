// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.LevelData (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public interface LevelData {

    Difficulty getDifficulty();
}
