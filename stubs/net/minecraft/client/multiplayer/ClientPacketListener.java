// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientPacketListener (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.flag.FeatureFlagSet;

public class ClientPacketListener {

    private final FeatureFlagSet enabledFeatures = new FeatureFlagSet();

    public FeatureFlagSet enabledFeatures() {
        return enabledFeatures;
    }

    private final ClientAdvancements advancements = new ClientAdvancements();

    public ClientAdvancements getAdvancements() {
        return this.advancements;
    }
}
