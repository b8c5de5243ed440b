/*
 * Widens each advancement sync sent to a player. The constructor and reload store the current
 * ServerAdvancementManager in a unique field. At the head of flushDirty, every root advancement is
 * queued in rootsToUpdate. The added collection passed to the update packet is then replaced by
 * one that also holds every displayed, non-hidden advancement with all its ancestors. Both
 * flushDirty hooks do nothing while no manager has been captured.
 */
package net.calnotix.mixin.advancement;

import com.mojang.datafixers.DataFixer;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerAdvancements.class)
public class PlayerAdvancementsM {
    @Shadow @Final
    private Set<Advancement> rootsToUpdate;

    @Unique
    private ServerAdvancementManager calnotix$advancementManager;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void calnotix$captureAdvancementManager(DataFixer dataFixer,
                                                     PlayerList playerList,
                                                     ServerAdvancementManager advancementManager,
                                                     Path playerSavePath,
                                                     ServerPlayer player,
                                                     CallbackInfo ci) {
        this.calnotix$advancementManager = advancementManager;
    }

    /**
     * Hooked at HEAD so the new manager replaces the old one before reload's own body runs and
     * before any later flush reads it.
     */
    @Inject(method = "reload", at = @At("HEAD"))
    private void calnotix$captureReloadedAdvancementManager(ServerAdvancementManager advancementManager, CallbackInfo ci) {
        this.calnotix$advancementManager = advancementManager;
    }

    @Inject(method = "flushDirty", at = @At("HEAD"))
    private void calnotix$evaluateRootsBeforeSync(ServerPlayer player, CallbackInfo ci) {
        if (this.calnotix$advancementManager == null) {
            return;
        }

        // An advancement with no parent is a root; every root is added on each flush, and
        // re-adding one already in the set changes nothing.
        for (Advancement advancement : this.calnotix$advancementManager.getAllAdvancements()) {
            if (advancement.getParent() == null) {
                this.rootsToUpdate.add(advancement);
            }
        }
    }

    /**
     * Index 1 is the Collection parameter of the packet constructor (boolean, Collection, Set,
     * Map), so only the added advancements are replaced.
     */
    @ModifyArg(
            method = "flushDirty",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/network/protocol/game/ClientboundUpdateAdvancementsPacket;<init>(ZLjava/util/Collection;Ljava/util/Set;Ljava/util/Map;)V"
            ),
            index = 1
    )
    private Collection<Advancement> calnotix$includeDisplayAdvancements(Collection<Advancement> added) {
        if (this.calnotix$advancementManager == null) {
            return added;
        }

        // The LinkedHashSet copy keeps vanilla's entries first, in their order, and drops
        // duplicates. For example, a parent shared by two visible children appears once.
        Set<Advancement> augmented = new LinkedHashSet<>(added);

        // Add every visible advancement together with its parent chain.
        for (Advancement advancement : this.calnotix$advancementManager.getAllAdvancements()) {
            DisplayInfo display = advancement.getDisplay();
            if (display == null || display.isHidden()) {
                continue;
            }

            this.calnotix$addWithParents(augmented, advancement);
        }

        return augmented;
    }

    @Unique
    private void calnotix$addWithParents(Set<Advancement> advancements, Advancement advancement) {
        Advancement parent = advancement.getParent();
        if (parent != null) {
            this.calnotix$addWithParents(advancements, parent);
        }

        advancements.add(advancement);
    }
}
