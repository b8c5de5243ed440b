// Stand-in for Minecraft 1.20.1's net.minecraft.server.ServerAdvancementManager (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.server;

import java.util.Collection;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementList;

public class ServerAdvancementManager {
    private final AdvancementList advancements = new AdvancementList();

    public Collection<Advancement> getAllAdvancements() {
        return this.advancements.getAllAdvancements();
    }
}
