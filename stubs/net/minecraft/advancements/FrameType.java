// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.FrameType (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public enum FrameType {
    TASK("task"),
    CHALLENGE("challenge"),
    GOAL("goal");

    private final Component displayName;

    FrameType(String name) {
        this.displayName = Component.translatable("advancements.toast." + name);
    }

    public Component getDisplayName() {
        return this.displayName;
    }
}
