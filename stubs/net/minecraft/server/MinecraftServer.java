// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.server;

import net.minecraft.world.level.Level;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.resources.ResourceKey;
import java.util.function.Supplier;
import java.util.concurrent.CompletableFuture;
import java.util.Map;
import java.util.HashMap;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.storage.WorldData;
/**
 * Here tasks run on the caller's thread, and getLevel returns null for no dimension, where
 * Minecraft returns null for a dimension it lacks. saveEverything saves nothing and returns true.
 */
public class MinecraftServer {

    private final PlayerList playerList = new PlayerList() {
    };
    private final Map<ResourceKey<Level>, ServerLevel> levels = new HashMap<>();
    private Thread serverThread = Thread.currentThread();

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The level of that dimension, made on first use. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> {
            ServerLevel level = new ServerLevel();
            level.setDimension(key);
            return level;
        });
    }

    public ServerLevel overworld() {
        return getLevel(Level.OVERWORLD);
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    /** Runs the task now: the stand-in has no separate server thread. */
    public void execute(Runnable task) {
        task.run();
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, this::execute);
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return CompletableFuture.supplyAsync(task, this::execute);
    }

    public Iterable<ServerLevel> getAllLevels() {
        overworld();
        return levels.values();
    }

    public static final LevelSettings DEMO_SETTINGS = new LevelSettings("Demo World", GameType.SURVIVAL);
    private GameType gameType = GameType.SURVIVAL;
    private Difficulty difficulty = Difficulty.NORMAL;
    private final WorldData worldData = new WorldData() {
        @Override
        public GameType getGameType() {
            return gameType;
        }

        @Override
        public void setGameType(GameType type) {
            gameType = type;
        }
    };

    public WorldData getWorldData() {
        return this.worldData;
    }

    /**
     * Always takes the new difficulty; Minecraft skips it when the difficulty is locked and forced
     * is false.
     */
    public void setDifficulty(Difficulty difficulty, boolean forced) {
        this.difficulty = difficulty;
    }

    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean forced) {
        return true;
    }
}
