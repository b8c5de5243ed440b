// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.Advancement (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.advancements;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    @Nullable
    private final Advancement parent;
    @Nullable
    private final DisplayInfo display;

    /**
     * Takes only id, parent and display, unlike Minecraft's constructor, which also takes rewards,
     * criteria and requirements.
     */
    public Advancement(ResourceLocation id, @Nullable Advancement parent, @Nullable DisplayInfo display) {
        this.id = id;
        this.parent = parent;
        this.display = display;
    }

    public ResourceLocation getId() {
        return this.id;
    }

    @Nullable
    public Advancement getParent() {
        return this.parent;
    }

    @Nullable
    public DisplayInfo getDisplay() {
        return this.display;
    }
}
