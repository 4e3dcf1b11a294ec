/*
 * A plain item that adds only two tooltip lines. It has no battery, bar or use behaviour, so
 * nothing here reads or changes the stack.
 */
package dev.garnofen.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Portable Yagi beam for the handheld. The item itself only adds tooltip lines.
 */
public class HtYagiItem extends Item {
    public HtYagiItem(Properties props) {
        super(props);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        // Grey marks the description and dark grey the specs line below it, the same two tiers the
        // other items use.
        lines.accept(Component.translatable("garnofen.tooltip.ht_yagi").withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable("garnofen.tooltip.ht_yagi_specs").withStyle(ChatFormatting.DARK_GRAY));
    }
}
