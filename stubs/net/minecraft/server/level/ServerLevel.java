// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;
import java.util.List;
import java.util.ArrayList;
import net.minecraft.world.level.Level;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.storage.LevelData;

public class ServerLevel extends Level {
    public ServerLevel() {
        super(false);
    }

    private final List<Entity> entities = new ArrayList<>();

    public Iterable<Entity> getAllEntities() {
        return new ArrayList<>(entities);
    }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        return entities.add(entity);
    }

    /**
     * Ignores both times and sets rain and thunder at once, where Minecraft stores them and fades
     * weather.
     */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        setRainLevel(raining ? 1.0F : 0.0F);
        setThunderLevel(thundering ? 1.0F : 0.0F);
    }

    public LevelData getLevelData() {
        return () -> Difficulty.NORMAL;
    }
}
