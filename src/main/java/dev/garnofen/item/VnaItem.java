/*
 * Vector network analyzer item. On the server, a use on a block checks the battery, asks
 * VnaService to open the view for the clicked position, and charges a sweep only after that call
 * returns true. The bar, tooltip and animation suppression follow the same ItemBattery delegation
 * as the other powered items.
 */
package dev.garnofen.item;

import dev.garnofen.power.ItemBattery;
import dev.garnofen.radio.VnaService;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Vector network analyzer. Right-click a block to open the VNA view for it;
 * the battery is drained only when the view actually opens.
 */
public class VnaItem extends Item {
    public VnaItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client the use reports SUCCESS with no battery check; the work and the drain are
        // server-only.
        if (!(ctx.getPlayer() instanceof ServerPlayer sp))
            return InteractionResult.SUCCESS;
        // An empty battery returns FAIL with an overlay message before VnaService is called, so
        // nothing opens.
        if (!ItemBattery.live(ctx.getItemInHand())) {
            sp.sendOverlayMessage(Component.translatable("garnofen.msg.vna_empty"));
            return InteractionResult.FAIL;
        }
        // When VnaService returns false for the position, PASS lets normal block handling run and
        // the charge stays as it was.
        if (!VnaService.open(sp, ctx.getClickedPos()))
            return InteractionResult.PASS;
        ItemBattery.drainWatts(ctx.getItemInHand(), ItemBattery.VNA_SWEEP_W, ItemBattery.VNA_SWEEP_S);
        return InteractionResult.SUCCESS;
    }

    @Override public boolean isBarVisible(ItemStack stack) { return ItemBattery.barVisible(stack); }
    @Override public int getBarWidth(ItemStack stack) { return ItemBattery.barWidth(stack); }
    @Override public int getBarColor(ItemStack stack) { return ItemBattery.barColor(stack); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        ItemBattery.tooltip(stack, lines);
    }

    @Override
    public boolean allowComponentsUpdateAnimation(Player player, InteractionHand hand,
                                                   ItemStack oldStack, ItemStack newStack) {
        // Each sweep drain changes the stack's components, and returning false keeps that change
        // from replaying the held-item animation.
        return false;
    }
}
