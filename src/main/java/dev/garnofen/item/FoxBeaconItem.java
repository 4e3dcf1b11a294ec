/*
 * A block item whose stack holds battery charge. The item bar and the charge lines of the tooltip
 * are both handed to ItemBattery, so the block item reads its charge through the same helper as
 * the powered handheld items.
 */
package dev.garnofen.item;

import dev.garnofen.power.ItemBattery;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * Fox beacon block item. Its battery charge shows as the item bar and in the tooltip.
 */
public class FoxBeaconItem extends BlockItem {
    public FoxBeaconItem(Block block, Properties props) {
        super(block, props);
    }

    /**
     * All three bar hooks forward to ItemBattery, so visibility, width and colour are computed in
     * one place and agree with each other.
     */
    @Override public boolean isBarVisible(ItemStack stack) { return ItemBattery.barVisible(stack); }
    @Override public int getBarWidth(ItemStack stack) { return ItemBattery.barWidth(stack); }
    @Override public int getBarColor(ItemStack stack) { return ItemBattery.barColor(stack); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        // The tooltip lines come in a fixed order: a grey description first, then whatever charge
        // lines ItemBattery adds, then a dark grey runtime note last.
        lines.accept(Component.translatable("garnofen.tooltip.fox").withStyle(ChatFormatting.GRAY));
        ItemBattery.tooltip(stack, lines);
        lines.accept(Component.translatable("garnofen.tooltip.fox_runtime").withStyle(ChatFormatting.DARK_GRAY));
    }
}
