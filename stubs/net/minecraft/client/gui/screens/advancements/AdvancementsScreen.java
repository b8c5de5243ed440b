// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.advancements.AdvancementsScreen (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.screens.advancements;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.Advancement;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

public class AdvancementsScreen extends Screen {
    private final ClientAdvancements advancements;
    private final Map<Advancement, AdvancementTab> tabs = new LinkedHashMap<>();
    @Nullable
    private AdvancementTab selectedTab;

    public AdvancementsScreen(ClientAdvancements advancements) {
        super(Component.translatable("gui.advancements"));
        this.advancements = advancements;
    }

    public void onAddAdvancementRoot(Advancement advancement) {
        this.tabs.put(advancement, new AdvancementTab(advancement));
    }

    /**
     * Does nothing here, while Minecraft adds the task's widget to the tab of its root.
     */
    public void onAddAdvancementTask(Advancement advancement) {
    }
}
