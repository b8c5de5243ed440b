// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.AdvancementList (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class AdvancementList {
    /**
     * Nothing here fills these, so both getters return empty collections; Minecraft's add fills
     * them.
     */
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();
    private final Set<Advancement> roots = new LinkedHashSet<>();

    public Iterable<Advancement> getRoots() {
        return this.roots;
    }

    public Collection<Advancement> getAllAdvancements() {
        return this.advancements.values();
    }
}
