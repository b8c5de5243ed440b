/*
 * Opens a three-row chest menu filled with fixed stacks and, once a tooltip for slot 0's stack has
 * been drawn, scripts player clicks against it and logs the resulting counts. render advances the
 * script: interactionStep picks the action and interactionTicks counts frames since that step
 * began, so each action waits at least one frame. The steps run in order: pick up slot 0, spread
 * the carried stack by dragging, then quick-move slot 9. Step 3 ends the script. Every click goes
 * through calnotix$clickSlot, which needs a client player.
 */
package net.calnotix.config.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.calnotix.Initializer;

public class ContainerValidationScreen extends ContainerScreen
{
    private boolean tooltipLogged;
    private final ItemStack tooltipPreviewStack;
    private int interactionStep;
    private int interactionTicks;

    private ContainerValidationScreen(ChestMenu menu, Inventory inventory, Component title, ItemStack tooltipPreviewStack)
    {
        super(menu, inventory, title);
        this.tooltipPreviewStack = tooltipPreviewStack;
    }

    public static ContainerValidationScreen create(Player player)
    {
        SimpleContainer container = new SimpleContainer(27);
        // The container gets a copy, so picking up slot 0 later leaves this stack unchanged for
        // the tooltip.
        ItemStack tooltipPreviewStack = new ItemStack(Items.DIAMOND, 32);
        container.setItem(0, tooltipPreviewStack.copy());
        container.setItem(1, new ItemStack(Items.COMPASS));
        container.setItem(2, new ItemStack(Items.COOKED_BEEF, 16));
        container.setItem(3, new ItemStack(Items.GOLDEN_APPLE, 3));
        container.setItem(4, new ItemStack(Items.WRITTEN_BOOK));
        container.setItem(9, new ItemStack(Items.REDSTONE, 48));
        container.setItem(10, new ItemStack(Items.ENDER_PEARL, 12));
        container.setItem(11, new ItemStack(Items.ARROW, 64));
        container.setItem(18, new ItemStack(Items.IRON_INGOT, 20));
        container.setItem(19, new ItemStack(Items.EMERALD, 14));
        container.setItem(20, new ItemStack(Items.LAPIS_LAZULI, 21));
        // Menu slots 0 to 26 are the chest and the player's inventory slots follow, which is why
        // slot 27 is logged as playerSlot0.
        ChestMenu menu = ChestMenu.threeRows(0, player.getInventory(), container);
        return new ContainerValidationScreen(menu, player.getInventory(), Component.literal("CalnoTix Container Validation"), tooltipPreviewStack);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // Runs on one frame only, since tooltipLogged is set right after; the tooltip sits 10
        // pixels right of and below slot 0's corner.
        if (!this.tooltipLogged && !this.tooltipPreviewStack.isEmpty())
        {
            Slot slot = this.menu.slots.get(0);
            int tooltipX = this.leftPos + slot.x + 10;
            int tooltipY = this.topPos + slot.y + 10;

            guiGraphics.renderTooltip(this.font, this.tooltipPreviewStack, tooltipX, tooltipY);
            Initializer.LOGGER.info("Container validation rendered chest menu tooltip");
            this.tooltipLogged = true;
        }

        if (!this.tooltipLogged)
        {
            return;
        }

        // Incremented before the switch, so the first frame of a step sees 1.
        this.interactionTicks++;

        // Step 3 matches no case, so after the quick move each frame only increments the counter.
        switch (this.interactionStep)
        {
            case 0 -> calnotix$pickupSlotZero();
            case 1 -> calnotix$dragCarriedStackAcrossSlots();
            case 2 -> calnotix$quickMoveSlotNine();
        }
    }

    private void calnotix$pickupSlotZero()
    {
        if (this.interactionTicks < 1)
        {
            return;
        }

        Slot slot = this.menu.slots.get(0);
        // A left-button PICKUP of slot 0's 32 diamonds, which moves the whole stack to the cursor.
        this.calnotix$clickSlot(slot, 0, ClickType.PICKUP);
        Initializer.LOGGER.info("Container validation picked up slot 0, slot0={}, carried={}",
                slot.getItem().getCount(),
                this.menu.getCarried().getCount());
        this.interactionStep = 1;
        this.interactionTicks = 0;
    }

    private void calnotix$dragCarriedStackAcrossSlots()
    {
        // Stage 0 starts the drag, stage 1 adds each slot and stage 2 ends it, one stage per frame.
        // Button type 0 splits the carried stack evenly.
        if (this.interactionTicks == 1)
        {
            this.calnotix$quickCraft(this.menu.slots.get(1), 0);
            return;
        }

        if (this.interactionTicks == 2)
        {
            this.calnotix$quickCraft(this.menu.slots.get(5), 1);
            return;
        }

        if (this.interactionTicks == 3)
        {
            this.calnotix$quickCraft(this.menu.slots.get(6), 1);
            return;
        }

        if (this.interactionTicks < 4)
        {
            return;
        }

        // Slots 5 and 6 start empty, so ending the drag here splits the 32 carried diamonds into
        // 16 each, leaving none carried.
        this.calnotix$quickCraft(this.menu.slots.get(2), 2);
        Initializer.LOGGER.info("Container validation dragged carried stack, carried={}, slot5={}, slot6={}",
                this.menu.getCarried().getCount(),
                this.menu.slots.get(5).getItem().getCount(),
                this.menu.slots.get(6).getItem().getCount());
        this.interactionStep = 2;
        this.interactionTicks = 0;
    }

    private void calnotix$quickMoveSlotNine()
    {
        if (this.interactionTicks < 1)
        {
            return;
        }

        Slot slot = this.menu.slots.get(9);
        // A shift-click style move of slot 9's 48 redstone into the player's inventory; the log
        // reports whether slot 9 emptied and what menu slot 27 now holds.
        this.calnotix$clickSlot(slot, 0, ClickType.QUICK_MOVE);
        Initializer.LOGGER.info("Container validation quick-moved slot 9, slot9Empty={}, playerSlot0={}, carried={}",
                slot.getItem().isEmpty(),
                this.menu.slots.get(27).getItem().getCount(),
                this.menu.getCarried().getCount());
        this.interactionStep = 3;
        this.interactionTicks = 0;
    }

    private void calnotix$clickSlot(Slot slot, int button, ClickType clickType)
    {
        Player player = this.minecraft != null ? this.minecraft.player : null;

        if (player == null)
        {
            throw new IllegalStateException("Container validation screen requires a client player");
        }

        // The menu is changed directly on the client, then broadcastChanges is called to sync the
        // changed slots.
        this.menu.clicked(slot.index, button, clickType, player);
        this.menu.broadcastChanges();
    }

    private void calnotix$quickCraft(Slot slot, int stage)
    {
        // Packs the stage together with quickcraft type 0, the even split, into the button value
        // that QUICK_CRAFT clicks decode.
        int quickCraftMask = AbstractContainerMenu.getQuickcraftMask(stage, 0);
        this.calnotix$clickSlot(slot, quickCraftMask, ClickType.QUICK_CRAFT);
    }
}
