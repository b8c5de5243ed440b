// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.player;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {

    public final ClientPacketListener connection = new ClientPacketListener();

    public ResourceLocation getSkinTextureLocation() {
        return new ResourceLocation("textures/entity/player/wide/steve.png");
    }

    public void respawn() {
    }
}
