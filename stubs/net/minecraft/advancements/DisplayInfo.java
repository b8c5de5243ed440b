// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.DisplayInfo (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class DisplayInfo {
    private final Component title;
    private final ItemStack icon;
    private final FrameType frame;
    private final boolean hidden;

    /**
     * Takes no description, background, toast or chat flags, unlike Minecraft's constructor.
     */
    public DisplayInfo(ItemStack icon, Component title, FrameType frame, boolean hidden) {
        this.icon = icon;
        this.title = title;
        this.frame = frame;
        this.hidden = hidden;
    }

    public Component getTitle() {
        return this.title;
    }

    public ItemStack getIcon() {
        return this.icon;
    }

    public FrameType getFrame() {
        return this.frame;
    }

    public boolean isHidden() {
        return this.hidden;
    }
}
