// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;
import java.util.UUID;
import java.util.List;
import java.util.ArrayList;
public abstract class PlayerList {

    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }
}
