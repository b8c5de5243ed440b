// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import java.util.function.Function;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/**
 * Both methods do nothing here, while Minecraft's versions open or create the world and start it.
 */
public class WorldOpenFlows {

    public void loadLevel(Screen lastScreen, String levelId) {
    }

    public void createFreshLevel(String levelName, LevelSettings levelSettings, WorldOptions worldOptions, Function<RegistryAccess, WorldDimensions> dimensionsGetter) {
    }
}
