/*
 * Drives the advancement-sync mixin hooks by reflection in the order a flush uses them: capture
 * the reloaded manager, queue the roots, then widen the collection being sent. A five-advancement
 * tree mixes visible, hidden and display-less entries, so the assertions can tell roots, visible
 * leaves and hidden ancestors apart. The mixin's shadowed rootsToUpdate field is seeded by
 * reflection because nothing else fills it in this setup.
 */
package net.calnotix.mixin.advancement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.advancements.FrameType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Every flush queues all roots and sends each visible advancement with its whole parent chain. */
class PlayerAdvancementsMTest {
    /**
     * A null hidden flag gives no DisplayInfo at all, as the recipe root has; true or false give a
     * task frame with that hidden flag, with icon and text left null since only visibility is
     * read.
     */
    private static Advancement advancement(String id, Advancement parent, Boolean hidden) {
        DisplayInfo display = hidden == null ? null : new DisplayInfo(null, null, FrameType.TASK, hidden);
        return new Advancement(new ResourceLocation("test", id), parent, display);
    }

    /**
     * Looks the method up on the mixin class itself so private hooks can be reached; exceptions
     * thrown inside come back wrapped by reflection.
     */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = PlayerAdvancementsM.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    @Test
    void flushSendsRootsAndVisibleAdvancementsWithTheirAncestors() throws Exception {
        Advancement root = advancement("root", null, false);
        Advancement hiddenParent = advancement("hidden_parent", root, true);
        Advancement leaf = advancement("leaf", hiddenParent, false);
        Advancement hiddenLeaf = advancement("hidden_leaf", root, true);
        Advancement recipeRoot = advancement("recipe", null, null);
        // The manager lists children before their parents, yet the expected result puts each
        // ancestor ahead of its descendant.
        List<Advancement> all = List.of(leaf, hiddenLeaf, root, hiddenParent, recipeRoot);
        ServerAdvancementManager manager = new ServerAdvancementManager() {
            @Override
            public Collection<Advancement> getAllAdvancements() {
                return all;
            }
        };
        PlayerAdvancementsM advancements = new PlayerAdvancementsM();
        // The target's own field, which the mixin shadows.
        Field rootsToUpdate = PlayerAdvancementsM.class.getDeclaredField("rootsToUpdate");
        rootsToUpdate.setAccessible(true);
        rootsToUpdate.set(advancements, new LinkedHashSet<Advancement>());
        CallbackInfo ci = new CallbackInfo("flushDirty", false);

        call(advancements, "calnotix$captureReloadedAdvancementManager", new Class<?>[]{ServerAdvancementManager.class, CallbackInfo.class}, manager, ci);
        // This hook takes no manager argument, so the roots it queues come from the one captured
        // just before; a null player is enough on this path.
        call(advancements, "calnotix$evaluateRootsBeforeSync", new Class<?>[]{ServerPlayer.class, CallbackInfo.class}, null, ci);
        // Exactly the two parentless advancements are queued; Set equality ignores the
        // LinkedHashSet's insertion order.
        assertEquals(Set.of(root, recipeRoot), rootsToUpdate.get(advancements));

        Collection<?> added = (Collection<?>) call(advancements, "calnotix$includeDisplayAdvancements",
                new Class<?>[]{Collection.class}, List.of(recipeRoot));
        // What vanilla added stays first; a hidden advancement only comes in as an ancestor.
        assertEquals(List.of(recipeRoot, root, hiddenParent, leaf), List.copyOf(added));
    }
}
