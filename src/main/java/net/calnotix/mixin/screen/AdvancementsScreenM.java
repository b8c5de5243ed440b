/*
 * Patches the advancements screen in three ways. After `init`, it fills empty tabs from the client
 * advancement tree and makes sure a tab is selected. At the head of `render`, it captures a GUI
 * render-state snapshot, enables the GUI render pass, and swaps in a fresh screen if the
 * connection now holds a different `ClientAdvancements`. At the return of `render`, it flushes and
 * restores the snapshot. Snapshots live on a per-instance deque so each push has a matching pop.
 */
package net.calnotix.mixin.screen;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.calnotix.compat.render.RenderStateSnapshot;
import net.calnotix.vulkan.VRenderSystem;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AdvancementsScreen.class)
public abstract class AdvancementsScreenM extends Screen {
    @Shadow @Final private ClientAdvancements advancements;
    @Shadow @Final private Map<Advancement, AdvancementTab> tabs;
    @Shadow private AdvancementTab selectedTab;

    /**
     * The head injector pushes and the return injector pops, so the deque holds at most one entry
     * per `render` call that is in progress.
     */
    private final Deque<RenderStateSnapshot> calnotix$guiStateStack = new ArrayDeque<>();

    protected AdvancementsScreenM(Component component) {
        super(component);
    }

    @Shadow public abstract void onAddAdvancementRoot(Advancement advancement);

    @Shadow public abstract void onAddAdvancementTask(Advancement advancement);

    @Inject(method = "init", at = @At("RETURN"))
    private void calnotix$replayAdvancementsIfListenerReplayWasEmpty(CallbackInfo ci) {
        // If tabs were already built during `init`, no rebuild is needed, only a selected tab.
        if (!this.tabs.isEmpty()) {
            calnotix$selectFirstTabIfNeeded();
            return;
        }

        // Every root is offered before any task, so each task's root has already been handed to
        // the screen when the task is added.
        for (Advancement advancement : this.advancements.getAdvancements().getRoots()) {
            this.onAddAdvancementRoot(advancement);
        }

        for (Advancement advancement : this.advancements.getAdvancements().getAllAdvancements()) {
            // Parentless advancements are the roots already added above, so they are skipped to
            // avoid adding them twice.
            if (advancement.getParent() != null) {
                this.onAddAdvancementTask(advancement);
            }
        }

        calnotix$selectFirstTabIfNeeded();
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void calnotix$ensureLiveAdvancementManager(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        calnotix$guiStateStack.push(RenderStateSnapshot.capture(RenderStateSnapshot.Profile.GUI_ROOT));
        VRenderSystem.setGuiRenderPass(true);

        // Without a client or a connection there is nothing to compare against, so the screen
        // renders as it is.
        ClientPacketListener connection = this.minecraft != null ? this.minecraft.getConnection() : null;
        if (connection == null) {
            calnotix$selectFirstTabIfNeeded();
            return;
        }

        ClientAdvancements liveAdvancements = connection.getAdvancements();
        if (liveAdvancements != this.advancements) {
            // The new screen is built from the live advancements. A cancelled head injection also
            // skips the return injector, so this path flushes and pops the snapshot itself.
            this.minecraft.setScreen(new AdvancementsScreen(liveAdvancements));
            guiGraphics.flush();
            if (!calnotix$guiStateStack.isEmpty()) {
                calnotix$guiStateStack.pop().restore();
            }
            ci.cancel();
            return;
        }

        calnotix$selectFirstTabIfNeeded();
    }

    private void calnotix$selectFirstTabIfNeeded() {
        if (this.selectedTab == null && !this.tabs.isEmpty()) {
            // Picks the first tab in the map's iteration order. Passing `true` to `setSelectedTab`
            // also informs the client advancements of the choice.
            this.selectedTab = this.tabs.values().iterator().next();
            this.advancements.setSelectedTab(this.selectedTab.getAdvancement(), true);
        }
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void calnotix$restoreGuiRenderPass(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        guiGraphics.flush();
        if (!calnotix$guiStateStack.isEmpty()) {
            calnotix$guiStateStack.pop().restore();
        }
    }
}
