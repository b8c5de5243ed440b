// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;
import net.minecraft.world.MenuProvider;
import java.util.OptionalInt;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setLevel(level);
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    /**
     * Opens nothing and always returns empty; Minecraft opens the menu and returns its container
     * id.
     */
    public OptionalInt openMenu(MenuProvider menuProvider) {
        return OptionalInt.empty();
    }
}
