/*
 * Handheld radio item. Using it on the server opens the handheld interface through RadioNetwork.
 * Clicking it in an inventory slot can swap a battery pack in or out: ItemBattery moves the pack
 * between this stack and the cursor. The bar and tooltip also come from ItemBattery, and the
 * held-item animation is turned off on component changes.
 */
package dev.garnofen.item;

import dev.garnofen.power.ItemBattery;
import dev.garnofen.radio.RadioNetwork;
import dev.garnofen.registry.ModItems;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public class HandheldItem extends Item {
    public HandheldItem(Properties props) { super(props); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server player opens the interface. The client still returns SUCCESS, so both
        // sides treat the use as handled.
        if (player instanceof ServerPlayer sp) RadioNetwork.openHandheld(sp);
        return InteractionResult.SUCCESS;
    }

    /** Swap packs in the inventory: a single pack on the cursor goes in (the old one
     *  comes back on the cursor), a right-click with an empty cursor takes the current one out. */
    @Override
    public boolean overrideOtherStackedOnMe(ItemStack self, ItemStack other, Slot slot,
                                             ClickAction action, Player player, SlotAccess carried) {
        // Returning false leaves the click unconsumed, so normal slot behaviour goes on whenever
        // this player may not change the slot.
        if (!slot.allowModification(player)) return false;
        boolean had = ItemBattery.hasBattery(self);
        // Only a lone pack is accepted; a stack of two or more packs falls through to false and is
        // left on the cursor. When the handheld had no pack, old is EMPTY and the cursor ends up
        // clear.
        if (other.is(ModItems.HT_BATTERY) && other.getCount() == 1) {
            // The old pack is taken out before putIn runs, so it can be handed back on the cursor
            // in place of the new one.
            ItemStack old = had ? ItemBattery.takeOut(self) : ItemStack.EMPTY;
            ItemBattery.putIn(self, other);
            carried.set(old);
            // The pitch is 1.6 when a pack goes in and 1.2 when one comes out, so the two actions
            // sound different.
            player.playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 0.6f, 1.6f);
            return true;
        }
        // A right-click with an empty cursor on a handheld that has no pack matches nothing and
        // returns false.
        if (other.isEmpty() && action == ClickAction.SECONDARY && had) {
            carried.set(ItemBattery.takeOut(self));
            player.playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 0.6f, 1.2f);
            return true;
        }
        return false;
    }

    @Override public boolean isBarVisible(ItemStack stack) { return ItemBattery.barVisible(stack); }
    @Override public int getBarWidth(ItemStack stack) { return ItemBattery.barWidth(stack); }
    @Override public int getBarColor(ItemStack stack) { return ItemBattery.barColor(stack); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        ItemBattery.tooltip(stack, lines);
    }

    /** Don't replay the held-item animation when the stack's components change
     *  (the bar already shows the drain). */
    @Override
    public boolean allowComponentsUpdateAnimation(Player player, InteractionHand hand,
                                                   ItemStack oldStack, ItemStack newStack) {
        return false;
    }
}
