// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelSettings (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level;

public final class LevelSettings {
    private final String levelName;
    private final GameType gameType;

    public LevelSettings(String levelName, GameType gameType) {
        this.levelName = levelName;
        this.gameType = gameType;
    }

    public String levelName() {
        return this.levelName;
    }

    public GameType gameType() {
        return this.gameType;
    }
}
