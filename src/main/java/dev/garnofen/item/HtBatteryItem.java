/*
 * A battery pack item whose whole display is handed to ItemBattery. The three bar hooks forward to
 * it, the tooltip puts its charge lines ahead of a dark grey note, and the held-item animation is
 * turned off so charge updates leave the hand still.
 */
package dev.garnofen.item;

import dev.garnofen.power.ItemBattery;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Handheld battery pack. Its charge shows as the item bar and in the tooltip.
 */
public class HtBatteryItem extends Item {
    public HtBatteryItem(Properties props) {
        super(props);
    }

    /**
     * These are the same forwarding hooks as on the other powered items, so a pack's bar is worked
     * out exactly as theirs is.
     */
    @Override public boolean isBarVisible(ItemStack stack) { return ItemBattery.barVisible(stack); }
    @Override public int getBarWidth(ItemStack stack) { return ItemBattery.barWidth(stack); }
    @Override public int getBarColor(ItemStack stack) { return ItemBattery.barColor(stack); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        // ItemBattery's charge lines come first. The pack's own note is always added after them,
        // even when ItemBattery adds nothing.
        ItemBattery.tooltip(stack, lines);
        lines.accept(Component.translatable("garnofen.tooltip.ht_battery").withStyle(ChatFormatting.DARK_GRAY));
    }

    /** Don't replay the held-item animation as the charge changes (same reason as HandheldItem). */
    @Override
    public boolean allowComponentsUpdateAnimation(Player player, InteractionHand hand,
                                                   ItemStack oldStack, ItemStack newStack) {
        return false;
    }
}
