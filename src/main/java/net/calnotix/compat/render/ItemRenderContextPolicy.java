package net.calnotix.compat.render;

import net.minecraft.world.item.ItemDisplayContext;

/**
 * ItemDisplayContext predicates whose consumers are intentionally defined separately.
 */
public final class ItemRenderContextPolicy {
    private ItemRenderContextPolicy() {
    }

    /**
     * Only GUI gets the GUI item render state boundary.
     */
    public static boolean usesGuiRenderState(ItemDisplayContext context) {
        return context == ItemDisplayContext.GUI;
    }

    /**
     * Contexts treated like GUI when selecting the item model.
     */
    public static boolean isGuiLikeForModelSelection(ItemDisplayContext context) {
        // GROUND and FIXED share the GUI model choice but not the GUI render state.
        return context == ItemDisplayContext.GUI
                || context == ItemDisplayContext.GROUND
                || context == ItemDisplayContext.FIXED;
    }
}
