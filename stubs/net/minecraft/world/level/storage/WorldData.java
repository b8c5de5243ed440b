// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.WorldData (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;

public interface WorldData {

    GameType getGameType();

    void setGameType(GameType type);
}
