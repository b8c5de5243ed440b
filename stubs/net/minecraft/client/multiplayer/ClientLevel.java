// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {

    public ClientLevel() {
        super(true);
    }

    private int entityCount;

    public int getEntityCount() {
        return entityCount;
    }

    public void disconnect() {
    }
}
