// Stand-in for Minecraft 1.20.1's net.minecraft.server.PlayerAdvancements (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.server;

import com.mojang.datafixers.DataFixer;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/**
 * Every method is empty here; Minecraft loads saved progress and sends changes to the player.
 */
public class PlayerAdvancements {
    private final Set<Advancement> rootsToUpdate = new LinkedHashSet<>();

    public PlayerAdvancements(DataFixer dataFixer, PlayerList playerList, ServerAdvancementManager manager, Path playerSavePath, ServerPlayer player) {
    }

    public void reload(ServerAdvancementManager manager) {
    }

    public void flushDirty(ServerPlayer player) {
    }
}
