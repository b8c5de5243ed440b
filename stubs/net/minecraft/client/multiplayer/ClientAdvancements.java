// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientAdvancements (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.multiplayer;

import javax.annotation.Nullable;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementList;

public class ClientAdvancements {
    private final AdvancementList advancements = new AdvancementList();
    @Nullable
    private Advancement selectedTab;

    public AdvancementList getAdvancements() {
        return this.advancements;
    }

    public void setSelectedTab(@Nullable Advancement advancement, boolean tellServer) {
        this.selectedTab = advancement;
    }
}
