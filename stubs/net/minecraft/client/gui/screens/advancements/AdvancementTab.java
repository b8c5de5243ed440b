// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.advancements.AdvancementTab (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.advancements.Advancement;

public class AdvancementTab {
    private final Advancement advancement;

    public AdvancementTab(Advancement advancement) {
        this.advancement = advancement;
    }

    public Advancement getAdvancement() {
        return this.advancement;
    }
}
